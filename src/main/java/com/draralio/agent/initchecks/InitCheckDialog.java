/*
 * Collects check failures as title-to-text pairs through static methods, then builds one
 * fixed-size window from them with absolutely positioned labels and a Close button; building again
 * replaces any open window.
 */
package com.draralio.agent.initchecks;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * The window that lists the failed start-up checks, laid out like AgentStartupDialog: a row per
 * check, its error in bold red and its message below. Checks are added before the window is made.
 */
public class InitCheckDialog {
  /**
   * Insertion order sets the row order; adding an existing key replaces its text but keeps its
   * original row.
   */
  private static final Map<String, String> tasks = new LinkedHashMap<>();
  private static JFrame frame;

  public static void addTask(String key, String text) {
    tasks.put(key, text);
  }

  public static void creatChecksDialog() {
    // The previous window is released before its reference is overwritten below.
    if (frame != null) {
      frame.dispose();
    }
    frame = new JFrame("Acme Agent start-up checks");
    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(
        InitCheckDialog.class.getClassLoader().getResource("icons/ts.png")));
    // Each task takes 75 pixels: with two tasks, rows start at 30 and 105, the button sits at 180
    // and the frame is 260 tall.
    int yAxis = 30;
    for (Map.Entry<String, String> task : tasks.entrySet()) {
      JLabel errorLabel = new JLabel(task.getKey());
      errorLabel.setBounds(50, yAxis, 450, 30);
      errorLabel.setFont(new Font("Helvetica", Font.BOLD, 13));
      errorLabel.setForeground(new Color(220, 53, 69));
      frame.add(errorLabel);
      JLabel messageLabel = new JLabel("<html>" + task.getValue() + "</html>");
      messageLabel.setBounds(50, yAxis + 25, 450, 40);
      frame.add(messageLabel);
      yAxis += 75;
    }
    JButton close = new JButton("Close");
    close.setBounds(400, yAxis, 100, 30);
    close.addActionListener(event -> frame.dispose());
    frame.add(close);
    frame.setSize(550, yAxis + 80);
    // With no layout manager, the setBounds calls above decide every position and size.
    frame.setLayout(null);
    frame.setLocationRelativeTo(null);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setVisible(true);
  }
}
