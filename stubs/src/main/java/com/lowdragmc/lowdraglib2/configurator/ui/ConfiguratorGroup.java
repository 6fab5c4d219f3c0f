// Stand-in for LDLib2's ConfiguratorGroup (a labelled group of configurators), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator.ui;

import java.util.ArrayList;
import java.util.List;

public class ConfiguratorGroup extends Configurator {
    private final List<Configurator> configurators = new ArrayList<>();
    private Runnable changeListener;

    public ConfiguratorGroup(String name) {
        super(name);
        addClass("__configurator-group__");
    }

    public ConfiguratorGroup addConfigurator(Configurator configurator) {
        configurators.add(configurator);
        addChild(configurator);
        return this;
    }

    public ConfiguratorGroup removeConfigurator(Configurator configurator) {
        configurators.remove(configurator);
        removeChild(configurator);
        return this;
    }

    public List<Configurator> getConfigurators() {
        return configurators;
    }

    public Runnable getChangeListener() {
        return changeListener;
    }

    /** Runs whenever a configurator inside this group is edited by the user. */
    public ConfiguratorGroup setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
        return this;
    }
}
