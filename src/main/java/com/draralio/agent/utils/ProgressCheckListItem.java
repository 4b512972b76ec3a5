/*
 * Pairs an item's fixed name and label with three Swing labels for its name, progress and icon.
 * The labels start null and are attached later through the setters, so a progress checklist can
 * update each row's widgets.
 */
package com.draralio.agent.utils;

import javax.swing.JLabel;

public class ProgressCheckListItem {
  private final String name;
  private final String label;
  private JLabel nameJLabel;
  private JLabel progressJLabel;
  private JLabel iconJLabel;
  public ProgressCheckListItem(String name, String label) {
    this.name = name;
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public JLabel getNameJLabel() {
    return nameJLabel;
  }

  public void setNameJLabel(JLabel nameJLabel) {
    this.nameJLabel = nameJLabel;
  }

  public JLabel getProgressJLabel() {
    return progressJLabel;
  }

  public void setProgressJLabel(JLabel progressJLabel) {
    this.progressJLabel = progressJLabel;
  }

  public JLabel getIconJLabel() {
    return iconJLabel;
  }

  public void setIconJLabel(JLabel iconJLabel) {
    this.iconJLabel = iconJLabel;
  }
}
