package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.Configuration;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import lombok.SneakyThrows;

/**
 * A settings page that edits one section of the configuration as a whole: the form is loaded from
 * the section, and saving replaces the section with a new one built from the form.
 */
public abstract class AbstractImportExportSettingsPanel<T extends Configuration> extends SettingsPanel {
    public AbstractImportExportSettingsPanel(String title) {
        super(title);
    }

    /**
     * The section as the configuration holds it now.
     */
    protected abstract T getConfiguration();

    protected abstract T newConfiguration();

    /**
     * Writes the form into the configuration given.
     */
    protected abstract void getPanelConfiguration(T configuration);

    /**
     * Shows the configuration given in the form.
     */
    protected abstract void setPanelConfiguration(T configuration);

    /**
     * Applies the saved section to what runs.
     */
    protected void configurationUpdated() {
    }

    @Override
    public void updateForm() {
        setPanelConfiguration(getConfiguration());
    }

    @Override
    public boolean save() {
        final T configuration = newConfiguration();
        getPanelConfiguration(configuration);
        setSection(configuration);
        configurationUpdated();
        return true;
    }

    /**
     * Puts the section in place of the one of its class.
     */
    @SneakyThrows
    private void setSection(T configuration) {
        for (PropertyDescriptor property : Introspector.getBeanInfo(CharlesConfiguration.class).getPropertyDescriptors()) {
            if (property.getPropertyType() == configuration.getClass()) {
                property.getWriteMethod().invoke(ctx.getConfiguration(), configuration);
            }
        }
    }
}
