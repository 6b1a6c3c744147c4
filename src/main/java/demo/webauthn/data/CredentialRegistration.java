/*
 * Copies one stored credential document into a read-only value with getters, reading each field by
 * name from the BSON document.
 */
package demo.webauthn.data;

import org.bson.Document;

/**
 * One stored key of a user, as registeredUsers/customer lists it; built from a credentials
 * document.
 */
public class CredentialRegistration {
  private String id;

  private String name;

  private String type;

  private boolean residentKey;

  private String aaguid;

  private long signCount;

  private long createTime;

  private long updateTime;

  public CredentialRegistration(Document doc) {
    this.id = doc.getString("id");
    this.name = doc.getString("name");
    this.type = doc.getString("type");
    // A document without residentKey reads as false rather than failing.
    this.residentKey = doc.getBoolean("residentKey", false);
    this.aaguid = doc.getString("aaguid");
    // Counters and times are read as any Number and widened to long, so Int32 and Int64 values
    // both load; a missing field gives null here and a NullPointerException on longValue.
    this.signCount = doc.get("signCount", Number.class).longValue();
    this.createTime = doc.get("createTime", Number.class).longValue();
    this.updateTime = doc.get("updateTime", Number.class).longValue();
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getType() {
    return this.type;
  }

  public boolean getResidentKey() {
    return this.residentKey;
  }

  public String getAaguid() {
    return this.aaguid;
  }

  public long getSignCount() {
    return this.signCount;
  }

  public long getCreateTime() {
    return this.createTime;
  }

  public long getUpdateTime() {
    return this.updateTime;
  }
}
