/*
 * Holds note text; reading it before assignment throws UninitializedPropertyAccessException.
 */
package contactinfo

class ContactNote {
  lateinit var text: String
}
