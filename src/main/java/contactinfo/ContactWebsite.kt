/*
 * Holds one website URL with its label and custom label.
 */
package contactinfo

data class ContactWebsite(
  val url: String,
  val label: String,
  val customLabel: String,
)
