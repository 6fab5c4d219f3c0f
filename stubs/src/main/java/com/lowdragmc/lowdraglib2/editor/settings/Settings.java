// Stand-in for LDLib2's editor Settings (one page of editor settings, stored under its id), small working replacement for this project.
package com.lowdragmc.lowdraglib2.editor.settings;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.editor.ui.Editor;

import net.minecraft.resources.ResourceLocation;

public interface Settings extends IConfigurable {
    /** Key of this page in the settings file. */
    ResourceLocation getId();

    /** Name of this page in the settings tree. */
    String getPath();

    /** Called after the page was read from the settings file (or created with defaults). */
    void onLoaded(Editor editor);

    /** Called when the user applies the settings panel. */
    void onApply(Editor editor);
}
