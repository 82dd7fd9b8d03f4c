/*
 * Singleton with only an injectable no-argument constructor and no members.
 */
package au.com.nordario.digital.virgindestinations.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
	@Inject public TimeUtils() {
	}
}
