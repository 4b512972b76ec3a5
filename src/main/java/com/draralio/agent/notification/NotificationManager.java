package com.draralio.agent.notification;

import com.draralio.agent.utils.BrowserUtil;
import com.draralio.testengine.TestEngineConfig;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.extern.log4j.Log4j2;

/**
 * Every notification is logged; where a display exists it is also shown in a small window that
 * can open the help page for its error code.
 */
@Log4j2
public class NotificationManager {
  private static final NotificationManager INSTANCE = new NotificationManager();
  private static final int CLOSE_AFTER_MS = 15000;

  public static NotificationManager getInstance() {
    return INSTANCE;
  }

  public void enqueue(Notification notification) {
    log.warn("{}: {} (code {})", notification.getTitle(), notification.getMessage(), notification.getErrorCode());
    if (TestEngineConfig.canShowUi()) {
      SwingUtilities.invokeLater(() -> show(notification));
    }
  }

  private void show(Notification notification) {
    try {
      String[] options = notification.getErrorCode() == null ? new String[]{"Close"} : new String[]{"More info", "Close"};
      JOptionPane pane = new JOptionPane(notification.getMessage(), JOptionPane.ERROR_MESSAGE,
          JOptionPane.DEFAULT_OPTION, null, options, options[options.length - 1]);
      JDialog dialog = pane.createDialog(notification.getTitle());
      dialog.setModal(false);
      dialog.setAlwaysOnTop(true);
      pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, event -> {
        if ("More info".equals(event.getNewValue())) {
          BrowserUtil.openAgentErrorsPage(notification.getErrorCode());
        }
        dialog.dispose();
      });
      if (!notification.isPersistent()) {
        Timer timer = new Timer(CLOSE_AFTER_MS, event -> dialog.dispose());
        timer.setRepeats(false);
        timer.start();
      }
      dialog.setVisible(true);
    } catch (Exception e) {
      log.debug("Could not show notification window", e);
    }
  }
}
