/*
 * Holds one social-media user name with its label and custom label.
 */
package contactinfo

data class ContactSocialMedia(
  val userName: String,
  val label: String,
  val customLabel: String,
)
