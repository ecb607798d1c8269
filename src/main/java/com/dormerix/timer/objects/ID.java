package com.dormerix.timer.objects;

import java.util.concurrent.ThreadLocalRandom;

/**
 * An object's identity: the server's id once saved, and a local key (a negative number) for objects made here.
 * A saved ID keeps the local key of the object it replaced (updateLocal), so both compare equal.
 */
public class ID {
  public Long id;
  private Long localId;

  public ID(Long id) {
    this.id = id;
  }

  public static ID createLocal() {
    ID result = new ID(null);
    // The range is [1, Long.MAX_VALUE), so the key is always negative and never zero.
    result.localId = -ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    return result;
  }

  public boolean isLocal() {
    return id == null;
  }

  public void updateLocal(ID local) {
    this.localId = local.localId;
  }

  public com.dormerix.timing_core.dto.ID toTimingID() {
    // Null when the ID has neither a server id nor a local key, as with new ID(null).
    if (id == null && localId == null) {
      return null;
    }
    // The server id takes precedence; otherwise the negative local key is sent.
    return new com.dormerix.timing_core.dto.ID(id != null ? id : localId);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ID other)) {
      return false;
    }
    // Null parts never match, so two IDs made with new ID(null) are unequal.
    return (id != null && id.equals(other.id)) || (localId != null && localId.equals(other.localId));
  }

  @Override
  public int hashCode() {
    // Equal IDs may share only the server id or only the local key, so neither can pick the hash.
    return 0;
  }
}
