/*
 * Holds one displayed cell's value and whether it is highlighted.
 */
package ru.garvovio.bc961debugger;

public class CellItemData {
    public boolean is_active = false;
    public int cell_value;

    public CellItemData(int cell_value) {
        this.cell_value = cell_value;
    }
}
