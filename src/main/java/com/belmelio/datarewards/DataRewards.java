/*
 * Reads and sets layout and notification options; the setters return the interface for chaining.
 */
package com.belmelio.datarewards;

public interface DataRewards {

  DataRewards enableCompactLayout( boolean enableCompactLayout );

  boolean showNotifications();
  DataRewards notifications( boolean show );

  Boolean isCompactLayoutEnabled();
}
