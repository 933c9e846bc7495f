/*
 * One row of the in-memory sheet model: cells keyed by column index, with the highest index
 * tracked so that text can be appended in the next column.
 */
package pt.bratevex.utils.documents.excel;

import java.util.HashMap;
import java.util.Map;

public class ExcelRow {

    /**
     * Highest index ever passed to addCell. It starts at 0, so the first appended cell lands at
     * index 1.
     */
    Integer maxCellIndex = 0;

    private Map<Integer, ExcelCell> cells = new HashMap<Integer, ExcelCell>();

    public ExcelCell addCell(Integer index, String value) {
        if (index > this.maxCellIndex) {
            this.maxCellIndex = index;
        }
        ExcelCell cell = new ExcelCell();
        cell.setValue(value);
        cells.put(index, cell);
        return cell;
    }

    public ExcelCell addCell(String value) {
        return addCell(this.maxCellIndex+1,value);
    }

    public ExcelCell getCell(Integer index) {
        ExcelCell cell=cells.get(index);
        if (cell==null) {
            // Never returns null: a missing index gets a new cell with a null value, which may
            // also raise maxCellIndex.
            cell=addCell(index,null);
        }
        return cell;
    }

    public Map<Integer, ExcelCell> getCells() {
        return this.cells;
    }

}
