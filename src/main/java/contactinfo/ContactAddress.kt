/*
 * Holds one postal address; the formatted text and each component are separate non-null strings.
 */
package contactinfo

data class ContactAddress(
  val address: String,
  val label: String,
  val customLabel: String,
  val street: String,
  val pobox: String,
  val neighborhood: String,
  val city: String,
  val state: String,
  val postalCode: String,
  val country: String,
  val isoCountry: String,
  val subAdminArea: String,
  val subLocality: String,
)
