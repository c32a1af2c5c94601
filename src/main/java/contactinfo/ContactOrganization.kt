/*
 * Holds one organization entry: company, role and office details as strings.
 */
package contactinfo

data class ContactOrganization(
  val company: String,
  val title: String,
  val department: String,
  val jobDescription: String,
  val symbol: String,
  val phoneticName: String,
  val officeLocation: String,
)
