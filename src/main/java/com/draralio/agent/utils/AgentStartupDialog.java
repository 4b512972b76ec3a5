/*
 * Shows a fixed-layout Swing window that tracks agent startup as a checklist, with all state held
 * in static fields. Tasks must be registered with addTask before createStartupDialog, because rows
 * are laid out only there. Each row has a text label and an icon label that markInProgress and
 * markCompleted update. Completing the last task calls finish, which adds a "Started" banner and,
 * unless addDeviceError recorded an error, closes the window two seconds later. Every added
 * element is placed at yAxis, which then grows, and the frame height is recomputed from it.
 */
package com.draralio.agent.utils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.apache.commons.lang3.SystemUtils;

public class AgentStartupDialog {

    private static JFrame frame;
    /**
     * Insertion order fixes row order. Entries are removed as they complete, so an empty map means
     * every task is done.
     */
    private static final Map<String, ProgressCheckListItem> tasksMap = new LinkedHashMap<>();
    /**
     * Error entries already drawn, so that repeated reports of the same error are skipped.
     */
    private static final List<Component> components = new ArrayList<>();
    /**
     * Y pixel of the next element. It starts at 40 and grows by 40 per task row, by 30 per error
     * and by 35 before the banner.
     */
    private static int yAxis = 40;
    /**
     * Once set, finish leaves the window open so the errors stay readable.
     */
    private static boolean error = false;
    private static boolean finished = false;
    /**
     * Most public methods return early while this is false, so they are harmless when no window
     * was created.
     */
    private static boolean dialogCreated = false;

    public static void createStartupDialog() {
        frame = new JFrame("Starting Acme Agent");
        dialogCreated = true;
        // On Windows the frame icon is set. Elsewhere the taskbar icon is tried, and the frame
        // icon is used if the platform rejects it.
        if (SystemUtils.IS_OS_WINDOWS) {
            frame.setIconImage(Toolkit.getDefaultToolkit().getImage(
                    AgentStartupDialog.class.getClassLoader().getResource("icons/ts.png")));
        } else {
            try {
                Taskbar.getTaskbar().setIconImage(Toolkit.getDefaultToolkit().getImage(
                        AgentStartupDialog.class.getClassLoader().getResource("icons/ts.png")));
            } catch (Exception e) {
                frame.setIconImage(Toolkit.getDefaultToolkit().getImage(
                        AgentStartupDialog.class.getClassLoader().getResource("icons/ts.png")));
            }
        }

        // Worked example: three tasks get rows at y=40, 80 and 120, which leaves yAxis at 160 and
        // gives a frame height of 240.
        for (ProgressCheckListItem item : tasksMap.values()) {
            JLabel label = new JLabel(item.getLabel());
            label.setBounds(50, yAxis, 400, 30);
            frame.add(label);
            item.setNameJLabel(label);
            JLabel iconLabel = new JLabel("");
            // Placed 4 px higher than the text so the icon lines up with it.
            iconLabel.setBounds(450, yAxis - 4, 100, 30);
            frame.add(iconLabel);
            item.setIconJLabel(iconLabel);
            yAxis += 40;
        }
        int height = yAxis + 80;
        frame.setSize(550, height);
        // A null layout keeps the setBounds positions exactly as given.
        frame.setLayout(null);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        // Closing disposes only this window and does not end the process.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);

    }

    private static void showAgentStarted() {
        // The banner sits 35 px below the last element, and the frame grows to yAxis+100 to fit
        // it.
        yAxis = yAxis + 35;
        JLabel iconLabel = new JLabel("");
        iconLabel.setBounds(85, yAxis - 3, 40, 40);
        ImageIcon imageIcon = new ImageIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                AgentStartupDialog.class.getClassLoader().getResource("icons/ts.png"))).getImage()
                .getScaledInstance(40, 40, Image.SCALE_DEFAULT));
        iconLabel.setIcon(imageIcon);
        frame.add(iconLabel);
        JLabel label = new JLabel("Acme Agent");
        label.setBounds(130, yAxis, 220, 40);
        label.setFont(new Font("Helvetica", Font.BOLD, 26));
        label.setForeground(new Color(53, 83, 102));
        frame.add(label);
        JLabel startedLabel = new JLabel("Started");
        startedLabel.setBounds(345, yAxis, 100, 40);
        startedLabel.setFont(new Font("Helvetica", Font.BOLD, 26));
        startedLabel.setForeground(Color.decode("#1fb47e"));
        frame.add(startedLabel);
        int height = yAxis + 100;
        frame.setSize(550, height);
    }

    public static void addDeviceError(String deviceName, String errorMsg, String errorCode) {
        if (!dialogCreated) {
            return;
        }
        error = true;
        Component titleComponent = new Component(ComponentType.ERROR_TITLE, deviceName);
        Component messageComponent = new Component(ComponentType.ERROR_MESSAGE, errorMsg);
        // The error is skipped only when both its title and its message are already shown, so the
        // same device with a new message is still added.
        if (components.contains(titleComponent) && components.contains(messageComponent)) {
            return;
        }
        components.add(titleComponent);
        components.add(messageComponent);
        JLabel deviceNamelabel = new JLabel(deviceName);
        deviceNamelabel.setBounds(50, yAxis, 450, 30);
        deviceNamelabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        deviceNamelabel.setForeground(new Color(220, 53, 69));
        frame.add(deviceNamelabel);
        yAxis += 15;
        JLabel errorlabel = new JLabel(errorMsg);
        // The whole label is clickable, not just the link text. A click opens the help page for
        // errorCode, and a null code opens nothing.
        errorlabel.setText(String.format("<html>%s  <a href=\"\">%s</a></html>", errorMsg,"Troubleshoot"));
        errorlabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        errorlabel.setBounds(50, yAxis, 450, 30);
        errorlabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
        errorlabel.setForeground(new Color(220, 53, 69));
        errorlabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                BrowserUtil.openAgentErrorsPage(errorCode);
            }
        });
        frame.add(errorlabel);
        yAxis += 15;
        int height = yAxis + 80;
        frame.setSize(550, height);
    }

    public static void finish() {
        if (!dialogCreated) {
            return;
        }
        // Setting finished turns markInProgress and markCompleted into no-ops and makes
        // dialogExists return false.
        finished = true;
        showAgentStarted();
        if (!error) {
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            executorService.schedule(AgentStartupDialog::dispose, 2, TimeUnit.SECONDS);
            // The scheduled close still runs; the worker thread then ends.
            executorService.shutdown();
        }
    }

    /**
     * True only between createStartupDialog and finish.
     */
    public static boolean dialogExists() {
        if (dialogCreated) {
            return !finished;
        }
        return false;
    }

    public static void markInProgress(String key) {
        // Unknown keys, or keys already completed and removed, are ignored.
        if (!dialogCreated || finished || tasksMap.isEmpty()) {
            return;
        }
        ProgressCheckListItem processItem = tasksMap.get(key);
        if (processItem == null) {
            return;
        }
        JLabel textLabel = processItem.getNameJLabel();
        JLabel progressIconLabel = processItem.getIconJLabel();
        textLabel.setForeground(Color.decode("#1fb47e"));
        progressIconLabel.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        AgentStartupDialog.class.getClassLoader().getResource("icons/ajax-loader.gif"))));
    }

    public static void markCompleted(String key) {
        if (!dialogCreated || finished || !tasksMap.containsKey(key)) {
            return;
        }
        ProgressCheckListItem processItem = tasksMap.get(key);
        JLabel textLabel = processItem.getNameJLabel();
        JLabel progressIconLabel = processItem.getIconJLabel();
        textLabel.setForeground(Color.decode("#1fb47e"));
        progressIconLabel.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        AgentStartupDialog.class.getClassLoader().getResource("icons/ajax-loader.gif"))));

        progressIconLabel.setIcon(
                new ImageIcon(Toolkit.getDefaultToolkit().getImage(
                        AgentStartupDialog.class.getClassLoader().getResource("icons/checked.png"))));
        // Removal makes later calls with this key do nothing. Removing the last key triggers
        // finish.
        tasksMap.remove(key);
        if (tasksMap.isEmpty()) {
            finish();
        }
    }

    /**
     * There is no dialogCreated check here, so createStartupDialog must have run first.
     */
    public static void updateFrameTitle(String title) {
        frame.setTitle(title);
    }

    public static void dispose() {
        if (!dialogCreated) {
            return;
        }
        frame.dispose();
    }

    /**
     * Re-adding a key replaces its text but keeps its original position in the list.
     */
    public static void addTask(String key, String text) {
        tasksMap.put(key, new ProgressCheckListItem(key, text));
    }

    private enum ComponentType {
        CHECKLIST,
        ERROR_TITLE,
        ERROR_MESSAGE,
    }

    /**
     * Equality covers both type and text, so contains matches by value.
     */
    @EqualsAndHashCode
    @Data
    private static class Component {

        private ComponentType componentType;

        private String text;

        public Component(final ComponentType componentType, final String text) {
            this.componentType = componentType;
            this.text = text;
        }
    }
}
