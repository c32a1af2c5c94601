/*
 * Holds a dated event; year may be null, but month and day may not.
 */
package contactinfo

data class ContactEvent(
  val year: Int?,
  val month: Int,
  val day: Int,
  val label: String,
  val customLabel: String,
)
