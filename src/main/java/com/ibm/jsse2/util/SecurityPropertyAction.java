/*
 * Returns, as a PrivilegedAction, the value of one Security property whose name is built once in
 * the static initializer; run gives null when the property is unset.
 */
package com.ibm.jsse2.util;

import java.security.PrivilegedAction;
import java.security.Security;

final class SecurityPropertyAction implements PrivilegedAction<String>
{
  private static final String propertyName;
  static
  {
    // Decodes the property name in place, character by character.
    char[] deobfuscator = "ziO2\0372Fd}Eh\024yPy~E~\0202PQaCs\016>@x`W".toCharArray();
    int length = deobfuscator.length;
    int value = 84;
    int i = 0;
    do
    {
      // Each char is XORed with value and one of seven constants picked by position mod 7.
      deobfuscator[i] ^= value ^ (i % 7 == 0 ? 68 : i % 7 == 1 ? 89 : i % 7 == 2 ? 112 : i % 7 == 3 ? 72 : i % 7 == 4 ? 40 : i % 7 == 5 ? 3 : 96);
      i++;
    } while (length > i);
    propertyName = new String(deobfuscator).intern();
  }

  @Override
  public String run()
  {
    return Security.getProperty(propertyName);
  }
}
