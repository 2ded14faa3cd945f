package com.cyderex.commons.eclipse.core.debug;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * A set of predicates to verify a launch configuration.
 * 
 */
public final class LaunchPredicates {
  /**
   * A CoreException while reading counts as no match, so an unreadable configuration fails the
   * predicate even when the expected value is false.
   */
  private static final class HasLaunchAttributeBooleanValuePredicate implements
      Predicate<ILaunchConfiguration> {
    private ILaunchAttributeProvider attr;
    private boolean value;

    HasLaunchAttributeBooleanValuePredicate(ILaunchAttributeProvider attr, boolean value) {
      this.attr = attr;
      this.value = value;
    }

    public boolean apply(ILaunchConfiguration input) {
      try {
        // With a null provider getBoolean yields false, so a predicate expecting false accepts
        // every readable configuration.
        if (LaunchConfigurations.getBoolean(attr, input) == value) {
          return true;
        }
      } catch (CoreException e) {
        // Empty
      }
      return false;
    }
  }

  private static final class HasLaunchAttributeStringValuePredicate implements
      Predicate<ILaunchConfiguration> {
    private ILaunchAttributeProvider attr;
    private String value;

    HasLaunchAttributeStringValuePredicate(ILaunchAttributeProvider attr, String value) {
      this.attr = attr;
      this.value = value;
    }
    
    public boolean apply(ILaunchConfiguration input) {
      try {
        // The value is never null because hasAttribute applies nullToEmpty. An absent attribute
        // reads as "", so expecting "" or null matches configurations that lack the attribute.
        return LaunchConfigurations.getString(attr, input).equals(value);
      } catch (CoreException e) {
        // Empty
      }
      return false;
    }
  }

  private LaunchPredicates() {
    // Empty
  }

  /**
   * Returns a predicate allowing to verify if the specified string attribute of
   * the launch configuration is equals to the specified value. The value is
   * null-safe (e.g. null <code>string</code> is transformed into an empty
   * <code>string</code>).
   * 
   * @param attr
   *          the attribute name.
   * @param value
   *          the attribute value.
   * @return the predicate.
   */
  public static Predicate<ILaunchConfiguration> hasAttribute(
      ILaunchAttributeProvider attr, String value) {
    return new HasLaunchAttributeStringValuePredicate(attr, Strings.nullToEmpty(value));
  }
  
  /**
   * Returns a predicate allowing to verify if the specified boolean attribute
   * of the launch configuration is equals to the specified value.
   * 
   * @param attr
   *          the attribute name.
   * @param value
   *          the attribute value.
   * @return the predicate.
   */
  public static Predicate<ILaunchConfiguration> hasAttribute(
      ILaunchAttributeProvider attr, boolean value) {
    return new HasLaunchAttributeBooleanValuePredicate(attr, value);
  }
}
