/*
 * Holds a phone number as entered and normalised, with its label and primary flag.
 */
package contactinfo

data class ContactPhone(
  val number: String,
  val normalizedNumber: String,
  val label: String,
  val customLabel: String,
  val isPrimary: Boolean,
)
