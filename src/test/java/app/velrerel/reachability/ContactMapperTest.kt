/*
 * Checks ContactMapper.parseContact: a map with every expected key yields a full ContactRecord,
 * while a missing key, or a Long where an Int is read, throws.
 */
package app.velrerel.reachability

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ContactMapperTest {
  /**
   * Builds a fresh mutable map for each test with every key the parser reads, so a test can remove
   * or replace one entry.
   */
  private fun fullMap(): MutableMap<String, Any?> {
    // Values are the keys uppercased, so a lookup under the wrong key shows up as a wrong string.
    val name = listOf(
      "first", "last", "middle", "prefix", "suffix", "nickname",
      "firstPhonetic", "lastPhonetic", "middlePhonetic",
    ).associateWith { it.uppercase() }
    val addressKeys = listOf(
      "address", "label", "customLabel", "street", "pobox", "neighborhood", "city", "state",
      "postalCode", "country", "isoCountry", "subAdminArea", "subLocality",
    )
    val organizationKeys = listOf(
      "company", "title", "department", "jobDescription", "symbol", "phoneticName", "officeLocation",
    )
    // No thumbnail entry and no event year are given, and the note's text sits under the key note;
    // the assertions show both missing values read back as null and the note read back as text.
    return mutableMapOf(
      "id" to "1",
      "displayName" to "Ada",
      "photo" to byteArrayOf(1),
      "isStarred" to true,
      "name" to name,
      "phones" to listOf(
        mapOf("number" to "+1 2", "normalizedNumber" to "+12", "label" to "mobile", "customLabel" to "", "isPrimary" to true),
      ),
      "emails" to listOf(mapOf("address" to "a@b.c", "label" to "home", "customLabel" to "", "isPrimary" to false)),
      "addresses" to listOf(addressKeys.associateWith { it }),
      "organizations" to listOf(organizationKeys.associateWith { it }),
      "websites" to listOf(mapOf("url" to "u", "label" to "l", "customLabel" to "c")),
      "socialMedias" to listOf(mapOf("userName" to "n", "label" to "l", "customLabel" to "c")),
      "events" to mutableListOf(mapOf("month" to 12, "day" to 10, "label" to "birthday", "customLabel" to "")),
      "notes" to listOf(mapOf("note" to "hello")),
      "accounts" to listOf(mapOf("rawId" to "r", "type" to "t", "name" to "n", "mimetypes" to listOf("m"))),
      "groups" to listOf(mapOf("id" to "g", "name" to "Friends")),
    )
  }

  @Test
  fun parsesAFullMap() {
    val record = ContactMapper.parseContact(fullMap())

    assertEquals("Ada", record.displayName)
    assertNull(record.thumbnail)
    assertEquals(1, record.photo!!.size)
    assertEquals("MIDDLEPHONETIC", record.name.middlePhonetic)
    assertEquals("+12", record.phones.single().normalizedNumber)
    assertEquals("subLocality", record.addresses.single().subLocality)
    assertEquals("officeLocation", record.organizations.single().officeLocation)
    assertNull(record.events.single().year)
    assertEquals(12, record.events.single().month)
    assertEquals("hello", record.notes.single().text)
    assertEquals(listOf("m"), record.accounts.single().mimetypes)
    assertEquals("Friends", record.groups.single().name)
  }

  @Test
  fun missingKeyOrWrongNumberTypeThrows() {
    val missing = fullMap().apply { remove("displayName") }
    // Dropping displayName makes the parser throw NullPointerException rather than use a default.
    assertThrows(NullPointerException::class.java) { ContactMapper.parseContact(missing) }

    val longMonth = fullMap().apply {
      put("events", listOf(mapOf("month" to 12L, "day" to 10, "label" to "", "customLabel" to "")))
    }
    // A month given as 12L throws ClassCastException, so month must be exactly an Int.
    assertThrows(ClassCastException::class.java) { ContactMapper.parseContact(longMonth) }
  }
}
