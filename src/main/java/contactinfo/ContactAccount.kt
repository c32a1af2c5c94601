/*
 * Holds one account linked to a contact, with its mimetype list.
 */
package contactinfo

data class ContactAccount(
  val rawId: String,
  val type: String,
  val name: String,
  val mimetypes: List<String>,
)
