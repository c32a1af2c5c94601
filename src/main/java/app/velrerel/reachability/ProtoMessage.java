package app.velrerel.reachability;

/** The key under which a field's tag is described. */
public interface ProtoMessage {
}
