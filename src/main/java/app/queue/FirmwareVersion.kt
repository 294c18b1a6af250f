/*
 * Parses a dotted version string into major, minor, patch and revision numbers and orders two
 * versions by those numbers. Parsing runs once in init. When AddressUtils.isVersion rejects the
 * string, every number stays 0. The raw string is kept only for toString and isValid.
 */
package app.queue

import app.network.AddressUtils

class FirmwareVersion(private val version: String) {
  var major: Int = 0
    private set

  var minor: Int = 0
    private set

  private var revision: Int = 0
  var patch: Int = 0
    private set

  init {
    if (AddressUtils.isVersion(version)) {
      // Empty trailing parts are dropped, so a trailing dot does not add an extra part.
      val split = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
      major = parseNumber(split[0])
      // Two parts may carry a revision and three parts give a patch; any other count leaves minor
      // and patch at 0.
      if (split.size == 2) {
        // A suffix separated from the minor number by non-digits is taken as the revision
        val minorSplit =
          split[1].split("[^\\d\\.]+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (minorSplit.size > 1) {
          minor = parseNumber(minorSplit[0])
          revision = parseNumber(minorSplit[1])
        } else {
          minor = parseNumber(split[1])
        }
      } else if (split.size == 3) {
        minor = parseNumber(split[1])
        patch = parseNumber(split[2])
      }
    }
  }

  /**
   * Keeps only ASCII digits, so "45rc" gives 45; a part with no digits at all throws
   * NumberFormatException out of init.
   */
  private fun parseNumber(str: String): Int {
    return str.filter { it in '0'..'9' }.toInt()
  }

  /**
   * With strict set, an equal revision or equal patch counts as newer; without it, only a larger
   * one does.
   */
  @JvmOverloads
  fun isNewerThan(firmware: FirmwareVersion?, strict: Boolean = false): Boolean {
    if (firmware == null) {
      return true
    }
    if (major > firmware.major) {
      return true
    } else if (major < firmware.major) {
      return false
    }
    if (minor > firmware.minor) {
      return true
    } else if (minor < firmware.minor) {
      return false
    }
    // A version without revision counts as newer than the same version with a revision
    when {
      // Example with equal major and minor: 6.45rc3 against 6.45rc2 is newer, 6.45 against 6.45rc3
      // is newer, and 6.45rc3 against 6.45 is not.
      firmware.revision > 0 -> {
        when {
          revision > 0 ->
            return if (strict) {
              revision >= firmware.revision
            } else {
              revision > firmware.revision
            }
          else -> return true
        }
      }
      revision > 0 -> return false
      strict -> {
        return patch >= firmware.patch
      }
      else -> return patch > firmware.patch
    }
  }

  /**
   * Only the parsed numbers are compared, so two different strings that parse to the same numbers
   * are equal and hash alike.
   */
  override fun equals(other: Any?): Boolean {
    return (other as? FirmwareVersion)?.let {
      it.major == major && it.minor == minor && it.patch == patch && it.revision == revision
    } ?: false
  }

  override fun hashCode(): Int {
    var result = major
    result = 31 * result + minor
    result = 31 * result + patch
    result = 31 * result + revision
    return result
  }

  fun isValid(): Boolean = AddressUtils.isVersion(version)

  override fun toString(): String = "$version"
}
