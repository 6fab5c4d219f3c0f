// Stand-in for LDLib2's IConfigurable (objects that build their own inspector configurators), small working replacement for this project.
package com.lowdragmc.lowdraglib2.configurator;

import com.lowdragmc.lowdraglib2.configurator.ui.ConfiguratorGroup;

public interface IConfigurable {
    void buildConfigurator(ConfiguratorGroup father);
}
