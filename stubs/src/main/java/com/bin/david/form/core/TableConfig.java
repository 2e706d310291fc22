// Stand-in for SmartTable's TableConfig: the table's look that callers set.
package com.bin.david.form.core;

import com.bin.david.form.data.CellInfo;
import com.bin.david.form.data.format.bg.BaseCellBackgroundFormat;

/**
 * Holds only the content background format; SmartTable's also holds styles.
 */
public class TableConfig {
    private BaseCellBackgroundFormat<? extends CellInfo<?>> contentCellBackgroundFormat;

    public BaseCellBackgroundFormat<? extends CellInfo<?>> getContentCellBackgroundFormat() {
        return contentCellBackgroundFormat;
    }

    public void setContentCellBackgroundFormat(BaseCellBackgroundFormat<? extends CellInfo<?>> format) {
        this.contentCellBackgroundFormat = format;
    }
}
