package com.yahoo.android.yconfig.internal;

import android.text.TextUtils;

/**
 * A pair of strings which is typically used to look up a property in a
 * variant.
 *
 * <p>A configuration property is uniquely identified by two strings,
 * called the <i>domain</i> and the <i>key</i>.
 *
 */
public class PropertyKey {

  private final String domain;
  private final String key;

  /**
   * Parse a string into a property key.
   *
   * 'domain:key' => PropertyKey(domain, key);
   * 'key'        => PropertyKey(null, key);
   *
   * @param prop  A config property string
   * @return      The PropertyKey version
   */
  public static final PropertyKey parse(final String prop) {
    if (TextUtils.isEmpty(prop)) {
      throw new IllegalArgumentException("Invalid property: " + prop);
    }
    final int colon = prop.indexOf(':');
    final String domain = colon > 0 ? prop.substring(0, colon) : null;
    final String key = colon >= 0 ? prop.substring(colon + 1) : prop;
    return new PropertyKey(domain, key);
  }

  public PropertyKey(final String domain, final String key) {
    // The key is guaranteed non-null from here on; the domain may be null, which equals, hashCode
    // and toString allow for.
    if (key == null) {
      throw new NullPointerException("Key is null");
    }
    this.domain = domain;
    this.key = key;
  }

  public String getDomain() {
    return domain;
  }

  public String getKey() {
    return key;
  }

  @Override
  public boolean equals(final Object o) {
    boolean result = false;
    if (o instanceof PropertyKey) {
      final PropertyKey other = (PropertyKey) o;
      result = TextUtils.equals(domain, other.domain) && key.equals(other.key);
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Summing the two parts' hashes makes ("a","b") and ("b","a") collide. This is legal, since
    // equals still tells them apart.
    int hc = key.hashCode();
    hc += domain == null ? 0 : domain.hashCode();
    return hc;
  }

  @Override
  public String toString() {
    if (domain == null) {
      return key;
    }
    return new StringBuilder(domain.length() + key.length() + 1)
      .append(domain)
      .append(':')
      .append(key)
      .toString();
  }

}
