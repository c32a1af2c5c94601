/*
 * Holds a contact's name parts and their phonetic spellings, all non-null strings.
 */
package contactinfo

data class ContactName(
  val first: String,
  val last: String,
  val middle: String,
  val prefix: String,
  val suffix: String,
  val nickname: String,
  val firstPhonetic: String,
  val lastPhonetic: String,
  val middlePhonetic: String,
)
