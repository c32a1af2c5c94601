/*
 * Turns one loosely typed map of contact fields into a ContactRecord. Scalar fields are read
 * first, then each list-valued key is mapped, element by element, into its contactinfo type, and
 * everything is passed to the record constructor. Any missing or mistyped required key stops the
 * whole call with an exception, so no partial record is ever returned.
 */
package app.velrerel.reachability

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
import contacts.ContactRecord

object ContactMapper {
  /**
   * Every key read with a plain as cast must be present and hold exactly that type. An absent key
   * yields null, and null as String or null as Boolean throws, so only thumbnail, photo and an
   * event's year may be absent.
   */
  fun parseContact(m: Map<String, Any?>): ContactRecord {
    val id = m["id"] as String
    val displayName = m["displayName"] as String
    // The safe cast turns a missing key, or a value of another type, into null instead of
    // throwing.
    val thumbnail = m["thumbnail"] as? ByteArray
    val photo = m["photo"] as? ByteArray
    val isStarred = m["isStarred"] as Boolean
    val name = m["name"] as Map<String, Any?>
    val contactName = ContactName(
      name["first"] as String,
      name["last"] as String,
      name["middle"] as String,
      name["prefix"] as String,
      name["suffix"] as String,
      name["nickname"] as String,
      name["firstPhonetic"] as String,
      name["lastPhonetic"] as String,
      name["middlePhonetic"] as String,
    )
    // The list cast is unchecked, so an element that is not a map only fails when the lambda reads
    // it; an empty list simply gives an empty result.
    val phones = (m["phones"] as List<Map<String, Any?>>).map { phone ->
      ContactPhone(
        phone["number"] as String,
        phone["normalizedNumber"] as String,
        phone["label"] as String,
        phone["customLabel"] as String,
        phone["isPrimary"] as Boolean,
      )
    }
    val emails = (m["emails"] as List<Map<String, Any?>>).map { email ->
      ContactEmail(
        email["address"] as String,
        email["label"] as String,
        email["customLabel"] as String,
        email["isPrimary"] as Boolean,
      )
    }
    val addresses = (m["addresses"] as List<Map<String, Any?>>).map { address ->
      ContactAddress(
        address["address"] as String,
        address["label"] as String,
        address["customLabel"] as String,
        address["street"] as String,
        address["pobox"] as String,
        address["neighborhood"] as String,
        address["city"] as String,
        address["state"] as String,
        address["postalCode"] as String,
        address["country"] as String,
        address["isoCountry"] as String,
        address["subAdminArea"] as String,
        address["subLocality"] as String,
      )
    }
    val organizations = (m["organizations"] as List<Map<String, Any?>>).map { organization ->
      ContactOrganization(
        organization["company"] as String,
        organization["title"] as String,
        organization["department"] as String,
        organization["jobDescription"] as String,
        organization["symbol"] as String,
        organization["phoneticName"] as String,
        organization["officeLocation"] as String,
      )
    }
    val websites = (m["websites"] as List<Map<String, Any?>>).map { website ->
      ContactWebsite(
        website["url"] as String,
        website["label"] as String,
        website["customLabel"] as String,
      )
    }
    val socialMedias = (m["socialMedias"] as List<Map<String, Any?>>).map { socialMedia ->
      ContactSocialMedia(
        socialMedia["userName"] as String,
        socialMedia["label"] as String,
        socialMedia["customLabel"] as String,
      )
    }
    // Casting year to Int? lets a null or absent year through, while month and day must be
    // non-null Int values; a number arriving as Long would throw.
    val events = (m["events"] as List<Map<String, Any?>>).map { event ->
      ContactEvent(
        event["year"] as Int?,
        event["month"] as Int,
        event["day"] as Int,
        event["label"] as String,
        event["customLabel"] as String,
      )
    }
    // Only the note key of each map is used, assigned after a no-argument ContactNote is built.
    val notes = (m["notes"] as List<Map<String, Any?>>).map { note ->
      ContactNote().apply { text = note["note"] as String }
    }
    val accounts = (m["accounts"] as List<Map<String, Any?>>).map { account ->
      ContactAccount(
        account["rawId"] as String,
        account["type"] as String,
        account["name"] as String,
        account["mimetypes"] as List<String>,
      )
    }
    val groups = (m["groups"] as List<Map<String, Any?>>).map { group ->
      ContactGroup().apply {
        this.id = group["id"] as String
        this.name = group["name"] as String
      }
    }
    // Arguments are positional, so this order must match the ContactRecord constructor; swapping
    // id and displayName, both String, would still compile.
    return ContactRecord(
      id,
      displayName,
      thumbnail,
      photo,
      isStarred,
      contactName,
      phones,
      emails,
      addresses,
      organizations,
      websites,
      socialMedias,
      events,
      notes,
      accounts,
      groups,
    )
  }
}
