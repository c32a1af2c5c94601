/*
 * Holds one email address with its label and primary flag.
 */
package contactinfo

data class ContactEmail(
  val address: String,
  val label: String,
  val customLabel: String,
  val isPrimary: Boolean,
)
