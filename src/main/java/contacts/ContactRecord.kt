/*
 * Gathers a contact's data into one record: a single name plus a list for each kind of detail.
 * ContactMapper.parseContact builds it from a map, as its test shows.
 */
package contacts

import contactinfo.ContactAccount
import contactinfo.ContactAddress
import contactinfo.ContactEmail
import contactinfo.ContactEvent
import contactinfo.ContactGroup
import contactinfo.ContactName
import contactinfo.ContactNote
import contactinfo.ContactOrganization
import contactinfo.ContactPhone
import contactinfo.ContactSocialMedia
import contactinfo.ContactWebsite

/**
 * A plain class, not a data class, so equality is by identity and the byte arrays are never
 * compared by content.
 */
class ContactRecord(
  val id: String,
  val displayName: String,
  val thumbnail: ByteArray?,
  val photo: ByteArray?,
  val isStarred: Boolean,
  val name: ContactName,
  val phones: List<ContactPhone>,
  val emails: List<ContactEmail>,
  val addresses: List<ContactAddress>,
  val organizations: List<ContactOrganization>,
  val websites: List<ContactWebsite>,
  val socialMedias: List<ContactSocialMedia>,
  val events: List<ContactEvent>,
  val notes: List<ContactNote>,
  val accounts: List<ContactAccount>,
  val groups: List<ContactGroup>,
)
