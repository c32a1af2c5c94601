/*
 * Holds a group; reading id or name before assignment throws.
 */
package contactinfo

class ContactGroup {
  lateinit var id: String
  lateinit var name: String
}
