/*
 * Builds the plugin's top-level settings panel: an enable checkbox above a tabbed pane that holds
 * one tab per section panel. Loading, saving and change detection each handle the PLUGIN_ENABLED
 * flag themselves and pass the rest to every section in array order. The checkbox shows or hides
 * the tabs straight away. The flag counts as changed only when compared with savedEnabled, which
 * holds the value last loaded or saved.
 */
package com.norralio.tools.clover.idea.config;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class CloverConfigPanel extends ConfigPanel {

    private JTabbedPane tabbedPane;
    private JCheckBox enableBox;

    /**
     * Array order sets the tab order and the order in which sections load and save.
     */
    private ConfigPanel[] sections = new ConfigPanel[]{
        new CompilationPanel(),
        new ViewerConfigPanel()
    };

    private boolean enabled = true;
    /**
     * Baseline for isChanged; only loadConfig and saveConfig update it.
     */
    private boolean savedEnabled = true;


    public CloverConfigPanel() {
        super( "Clover Config" );
        buildUi();
    }

    private void buildUi() {

        setLayout( new BorderLayout() );
        setBorder( new EmptyBorder( 1, 1, 1, 1 ) );

        enableBox = new JCheckBox( "Enable Clover Plugin" );
        enableBox.setBorder( new EmptyBorder( 10, 10, 10, 0 ) );
        enableBox.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent actionEvent ) {
                // Only hides the tabs; the sections keep their values and still load and save.
                tabbedPane.setVisible( enableBox.isSelected() );
            }
        } );

        tabbedPane = new JTabbedPane();

        for ( int i = 0; i < sections.length; i++ ) {
            tabbedPane.addTab( sections[i].getName(), sections[i].getIcon(),
                               sections[i] );
        }

        add( enableBox, BorderLayout.NORTH );
        add( tabbedPane, BorderLayout.CENTER );
    }

    /**
     * @return true if the plugin flag or any section has changed
     */
    public boolean isChanged() {
        // Refreshes the enabled field from the checkbox even when a section change returns early.
        enabled = enableBox.isSelected();
        for ( int i = 0; i < sections.length; i++ ) {
            if ( sections[i].isChanged() ) {
                return true;
            }
        }
        return ( enabled != savedEnabled );
    }

    /**
     * Load config data from the given settings into the Panel
     * @param settings
     */
    public void loadConfig( Settings settings ) {

        // The current field is the fallback when the key is missing, so a first load with no
        // stored key leaves the plugin enabled.
        enabled = settings.getBoolean( "PLUGIN_ENABLED",
                                       enabled );
        enableBox.setSelected( enabled );
        tabbedPane.setVisible( enabled );
        savedEnabled = enabled;

        //  Load data for each component
        for ( int i = 0; i < sections.length; i++ ) {
            sections[i].loadConfig( settings );
        }

    }

    /**
     * Save data from Panel into the given settings
     * @return The Settings object with updated values
     */
    public Settings saveConfig( Settings settings ) {
        // store data from each component
        for ( int i = 0; i < sections.length; i++ ) {
            // Each section may hand back a different Settings object, so the returned one is
            // passed to the next section and finally to the caller.
            settings = sections[i].saveConfig( settings );
        }

        enabled = enableBox.isSelected();
        // Written after all sections, so this value wins if a section also writes this key.
        settings.putBoolean( "PLUGIN_ENABLED", enabled );
        savedEnabled = enabled;

        return settings;
    }

}
