/*
 * Callback pair that tells a listener whether the disk details are complete or still missing.
 */
package com.evvalio.generickms;

interface DiskDetailsPanelListener {

  void detailsCompleted();
  void detailsMissing();
}
