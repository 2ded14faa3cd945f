package com.cyderex.ide.ui.grid.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.LayoutHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the "Surround With Grid" command, which is in charge of
 * wrapping a rectangular set of selected cells of a grid in a brand-new grid
 * placed inside the top-most and left-most selected cell. That cell is then
 * made to span the whole area previously covered by the selection.
 * <p>
 * A {@link IGrid} is made of rows, each of which contains cells:
 * 
 * <pre>
 *                            (grid)
 * +---------------------------------+  +---------+---------+
 * | (row)                           |  | Cell-00 | Cell-01 |
 * +---------------------------------+  +---------+---------+
 * | (row)                           |  | Cell-10 | Cell-11 |
 * +---------------------------------+  +---------+---------+
 * </pre>
 * 
 * The {@link ICell} present in a {@link IGrid} has got the following attributes:
 * <ul>
 * <li>colspan (optional)
 * <li>rowspan (optional)
 * <li>(possibly other content model attribute)
 * <li>subtree of the actual cell
 * </ul>
 */
public final class SurroundWithGridCommand extends AbstractMFCommand {

    private boolean invalidGrid;
    private boolean invalidSelection;
    private SurroundWithGridCommand.ChildrenInfo topCellInfo;
    private Map<String, String> oldTopLevelValues;

    // Information about the oldSpans
    private int newRowSpan;
    private int newColSpan;
    private Map<ICell, SpanInfo> oldSpans;

    // Information about the old children
    private List<SurroundWithGridCommand.ChildrenInfo> oldChildren;

    // Use to store the temporal result during computation of action
    private IGrid newGrid;

    /**
     * Constructor
     * 
     * @param selectedCells
     *            The {@link Set} of {@link IMFElement ICell MFElements} to be
     *            surrounded into a new Grid. All the data structure used to
     *            infer new data are initialized herein without executing the
     *            creation of a new grid: at this step commands for creating the
     *            new simple grid is stored.
     */
    public SurroundWithGridCommand(final Set<ICell> selectedCells) {

        // The set must not be empty: this call runs before the try block, so an empty set throws
        // instead of marking the grid invalid.
        super(selectedCells.iterator().next());
        this.setLabel("Surround with Grid");

        // Any failure while preparing, such as a parent that is not a grid, a short row or a span
        // past the edge, sets invalidGrid so canExecute returns false.
        try {
            // Init the map that contains old attributes
            this.oldTopLevelValues = new HashMap<String, String>();
            final List<IClipboardAttributeDescriptor> attrDescrList =
                    new ArrayList<IClipboardAttributeDescriptor>();

            // Get the grid to process and the number of rows and columns of the
            // true grid; its dimensions are necessary to check if the selection
            // of cells is valid
            final IGrid grid =
                    (IGrid)selectedCells.iterator().next().getParentElement()
                            .getParentElement();

            // The column count comes from the first row, so every row must list the same number of
            // cells; a shorter row throws at get(j) below, and so does an empty grid at get(0).
            final List<IRow> rows = grid.getRowList();
            final int rowCount = rows.size();
            final int columnCount = rows.get(0).getCellList().size();

            // Marks every grid position covered by a selected cell, including positions reached
            // through its rowspan or colspan.
            final boolean[][] selected = new boolean[rowCount][columnCount];

            // Cycle through each cell of the grid: remember the selection and
            // if it is valid (check below) go on before preparing the new
            // arrangement.
            int minRow = Integer.MAX_VALUE;
            // These sentinels are replaced by the first selected cell. If no selected cell is
            // found in the grid, topCellInfo stays null and the put below throws, which marks the
            // grid invalid.
            int maxRow = -1;
            int minCol = Integer.MAX_VALUE;
            int maxCol = -1;

            this.oldSpans = new HashMap<ICell, SpanInfo>();
            final Set<ICell> visitedCell = new HashSet<ICell>();
            this.oldChildren = new ArrayList<ChildrenInfo>();

            for (int i = 0; i < rowCount; i++) {
                final IRow row = rows.get(i);
                final List<ICell> cells = row.getCellList();

                for (int j = 0; j < columnCount; j++) {
                    final ICell cell = cells.get(j);

                    // Check if cell is selected. When dealing with spanning
                    // cells, old children must be treated only in correspondence
                    // of the top-most and left-most corner cell
                    if (selectedCells.contains(cell)) {

                        // The scan is row-major, so the first hit is in the top-most selected row
                        // and is the left-most selected cell in that row.
                        if (this.topCellInfo == null) {
                            // The first selected cell is the top most and
                            // left-most
                            this.topCellInfo =
                                    new SurroundWithGridCommand.ChildrenInfo(
                                            cell,
                                            i,
                                            j);

                            // Get attributes that must be moved when surrounding
                            // a cell with grid from the
                            // clipboardHandler for the top cell
                            @SuppressWarnings("deprecation")
                                    final AbstractWebMLElementClipboardHandler clipboardHandler =
                                    (AbstractWebMLElementClipboardHandler)cell
                                            .getClipboardHandler();
                            // These descriptors come from the top cell's handler only, and they
                            // are reused when copying attributes for every new cell below.
                            attrDescrList.addAll(clipboardHandler.getAttributesToCopy());

                            for (final IClipboardAttributeDescriptor element : attrDescrList) {
                                final IClipboardAttributeDescriptor descr =
                                        element;
                                final String attrName =
                                        descr.getAttributeName();
                                final String attrValue =
                                        cell.valueOf("@" + attrName);

                                // Empty values are skipped, and spans are left out because execute
                                // sets the top cell's spans itself.
                                if (!attrValue.equals("")
                                        && !attrName.equals("rowspan")
                                        && !attrName.equals("colspan")) {
                                    this.oldTopLevelValues.put(
                                            attrName,
                                            attrValue);
                                }
                            }
                        }

                        // Remember rowSpan and colSpan of the current cell
                        // update bounds of grid involved
                        int rowSpan = LayoutHelper.getSpan(cell, true);
                        // A span reaching past the grid edge makes selected[i + p][j + q] throw,
                        // which marks the grid invalid.
                        int colSpan = LayoutHelper.getSpan(cell, false);

                        // Cycles through every cell spann by current cell,
                        // stores it ad selected, check if it has already been
                        // visited for marking it as visited and prepare old
                        // children lists
                        for (int p = 0; p < rowSpan; p++) {
                            for (int q = 0; q < colSpan; q++) {
                                selected[i + p][j + q] = true;

                                // The nested loop visits a spanning cell rowSpan * colSpan times;
                                // the visited set records its children only once.
                                if (!visitedCell.contains(cell)) {
                                    // Prepare information for the old children
                                    this.oldChildren.add(new ChildrenInfo(
                                            cell,
                                            i,
                                            j));
                                    visitedCell.add(cell);
                                }
                            }
                        }// end <FOR> cycle through COLSPAN

                        // Snapshot taken before anything changes; undo restores spans and
                        // attributes from it. Only the top cell is flagged top-left.
                        this.oldSpans.put(
                                cell,
                                new SpanInfo(cell, this.topCellInfo.cell == cell));

                        minRow = Math.min(minRow, i);
                        // Bounds include each cell's span. For example, a cell at row 1, column 2
                        // with rowspan 2 and colspan 3 pushes maxRow to at least 2 and maxCol to
                        // at least 4.
                        maxRow = Math.max(maxRow, i + rowSpan - 1);
                        minCol = Math.min(minCol, j);
                        maxCol = Math.max(maxCol, j + colSpan - 1);
                    }
                }// end <FOR> (rowCount, colCount)
            }// end <FOR> (rowCount, colCount)

            // Store the span information of the top cell marked as top-left
            this.oldSpans.put(
                    this.topCellInfo.cell,
                    new SpanInfo(this.topCellInfo.cell, true));

            // For example, minRow 1 and maxRow 3 give a new grid of 3 rows.
            this.newRowSpan = maxRow - minRow + 1;
            this.newColSpan = maxCol - minCol + 1;

            // Check if the selection is valid to continue
            for (int i = minRow; i <= maxRow; i++) {
                for (int j = minCol; j <= maxCol; j++) {
                    if (!selected[i][j]) {
                        this.invalidSelection = true;
                        return;
                    }
                }
            }

            // Create the new fresh new grid
            this.newGrid =
                    (IGrid)createElement(IGrid.class, this.getModelId());

            for (int i = 0; i < this.newRowSpan; i++) {
                final IRow newRow =
                        (IRow)createElement(IRow.class, this.getModelId());

                addChild(newRow, this.newGrid, null);

                for (int j = 0; j < this.newColSpan; j++) {
                    final IMFElement newCell =
                            createElement(ICell.class, this.getModelId());
                    // The old cell at the same offset supplies spans and attributes. Positions
                    // that are only covered by another cell's span map to unselected cells, which
                    // have no SpanInfo.
                    final ICell oldCell =
                            rows.get(minRow + i).getCellList().get(minCol + j);
                    final SpanInfo spanInfo = this.oldSpans.get(oldCell);

                    if (spanInfo != null) {
                        // Both attributes are copied if either is set, so one of them may be an
                        // empty string.
                        if (!spanInfo.rowSpan.equals("")
                                || !spanInfo.colSpan.equals("")) {
                            this.setAttribute(
                                    newCell,
                                    "rowspan",
                                    spanInfo.rowSpan);
                            this.setAttribute(
                                    newCell,
                                    "colspan",
                                    spanInfo.colSpan);
                        }
                    }

                    // Cycle through attribute descriptor name and move its
                    // corresponding attribute value from old to new cell
                    for (final IClipboardAttributeDescriptor element : attrDescrList) {
                        final IClipboardAttributeDescriptor descr = element;
                        final String attrName = descr.getAttributeName();
                        final String attrValue =
                                oldCell.valueOf("@" + attrName);

                        if (!attrValue.equals("")
                                && !attrName.equals("rowspan")
                                && !attrName.equals("colspan")) {
                            this.setAttribute(newCell, attrName, attrValue);
                        }
                    }

                    this.addChild(newCell, newRow, null);
                }
            }
        }
        catch (Throwable e) {
            this.invalidGrid = true;
        }
    }

    /**
     * Checks if the grid is not a valid grid for this command
     */
    public boolean isInvalidGrid() {
        return this.invalidGrid;
    }

    /**
     * Checks if selected cells do not form a rectangle in the model, so this
     * command cannot be executed
     */
    public boolean isInvalidSelection() {
        return this.invalidSelection;
    }

    @Override
    public boolean canExecute() {
        // The command to wrap a smaller grid into a bigger one can be executed
        // if both grid to manipulate and the selection performed are valid
        if (this.invalidGrid || this.invalidSelection) {
            return false;
        }
        return true;
    }

    @Override
    public final void execute() {
        // Get top and left-most cell
        final ICell topCell = this.topCellInfo.cell;

        // Delete old children to be re-put in the new grid
        for (final SurroundWithGridCommand.ChildrenInfo childrenInfo : this.oldChildren) {
            for (final IMFElement child : childrenInfo.children) {
                this.delete(child);
            }
        }

        // Remove attributes values from top-most and left-most cell
        for (final String attrName : this.oldTopLevelValues.keySet()) {
            this.setAttribute(topCell, attrName, null);
        }

        // Delete older spans attributes, except for top-most and left-most cell,
        // remove supplementary attributes from other cells
        for (final ICell cell : this.oldSpans.keySet()) {
            if (cell != topCell) {
                this.setAttribute(cell, "rowspan", null);
                this.setAttribute(cell, "colspan", null);
                final SpanInfo spanInfo = this.oldSpans.get(cell);
                if (spanInfo != null) {
                    for (final String attrName : spanInfo.bkValues.keySet()) {
                        this.setAttribute(cell, attrName, null);
                    }
                }
            }
        }

        // Set the new spans in correspondence with the new grid created
        if (this.newRowSpan > 1) {
            this.setAttribute(
                    topCell,
                    "rowspan",
                    Integer.toString(this.newRowSpan));
        }
        else {
            this.setAttribute(topCell, "rowspan", null);
        }

        if (this.newColSpan > 1) {
            this.setAttribute(
                    topCell,
                    "colspan",
                    Integer.toString(this.newColSpan));
        }
        else {
            this.setAttribute(topCell, "colspan", null);
        }

        // Append the new grid
        this.addChild(this.newGrid, topCell, null);

        // Once the rectangle check passes, these equal minRow and minCol, so the offsets index the
        // new grid from (0,0).
        final int minR = this.topCellInfo.r;
        final int minC = this.topCellInfo.c;

        // Add back old children
        for (final SurroundWithGridCommand.ChildrenInfo childrenInfo : this.oldChildren) {
            final int r = childrenInfo.r - minR;
            final int c = childrenInfo.c - minC;
            final ICell newCell =
                    this.newGrid.getRowList().get(r).getCellList().get(c);

            for (final IMFElement child : childrenInfo.children) {
                this.addChild(child, newCell, null);
            }
        }

        this.endOperationSession();
        this.select(topCell);
    }

    @Override
    public final void undo() {
        final ICell topCell = this.topCellInfo.cell;

        // Delete children moved into the new grid
        for (final SurroundWithGridCommand.ChildrenInfo childrenInfo : this.oldChildren) {
            for (final IMFElement child : childrenInfo.children) {
                this.delete(child);
            }
        }

        // Remove the newly created grid
        this.delete(this.newGrid);

        // Restore old spans
        for (final Map.Entry<ICell, SpanInfo> entry : this.oldSpans.entrySet()) {
            // Restores the spans of every selected cell, the top cell included.
            this.setAttribute(
                    entry.getKey(),
                    "rowspan",
                    entry.getValue().rowSpan);
            this.setAttribute(
                    entry.getKey(),
                    "colspan",
                    entry.getValue().colSpan);
        }

        // Restore backed-up attributes of the cells other than the top-left one
        for (final Map.Entry<ICell, SpanInfo> entry : this.oldSpans.entrySet()) {
            final ICell cell = entry.getKey();
            final SpanInfo spanInfo = entry.getValue();
            // The top-left cell is skipped here; its attributes come back from oldTopLevelValues
            // at the end.
            if (!spanInfo.isTopLeft) {
                for (final String attrName : spanInfo.bkValues.keySet()) {
                    final String value = spanInfo.bkValues.get(attrName);
                    this.setAttribute(cell, attrName, value);
                }
            }
        }

        // Restore old children from cells to be managed in this grid
        for (final SurroundWithGridCommand.ChildrenInfo childrenInfo : this.oldChildren) {
            for (final IMFElement child : childrenInfo.children) {
                this.addChild(child, childrenInfo.cell, null);
            }
        }

        // Restore the old attribute values of the top-most and left-most cell
        for (final String attrName : this.oldTopLevelValues.keySet()) {
            final String attrValue = this.oldTopLevelValues.get(attrName);

            this.setAttribute(topCell, attrName, attrValue);
        }

        this.endOperationSession();
        this.select(topCell);
    }

    @Override
    public final void redo() {
        // Redo reuses the grid and the child lists captured in the constructor. No new elements
        // are created.
        this.execute();
    }

    /**
     * Utility class to store the span information
     */
    private static final class SpanInfo {

        private final boolean isTopLeft;
        public String rowSpan;
        public String colSpan;
        private final Map<String, String> bkValues =
                new HashMap<String, String>();

        public SpanInfo(final ICell cell, final boolean isTopLeft) {

            this.isTopLeft = isTopLeft;

            // An absent span is read as an empty string, which the callers test with equals("").
            this.rowSpan = cell.valueOf("@rowspan");
            this.colSpan = cell.valueOf("@colspan");

            @SuppressWarnings("deprecation")
                    final AbstractMFClipboardHandler clipboardHandler =
                    (AbstractMFClipboardHandler)cell.getClipboardHandler();
            final List<IClipboardAttributeDescriptor> attrDescrList =
                    clipboardHandler.getAttributesToCopy();

            for (final IClipboardAttributeDescriptor attrDescr : attrDescrList) {
                if (attrDescr != null && !attrDescr.isIdRefsType()) {
                    final String attrName = attrDescr.getAttributeName();
                    if (!"rowspan".equals(attrName)
                            && !"colspan".equals(attrName)) {
                        final String value =
                                cell.valueOf("@" + attrDescr.getAttributeName());
                        if (!"".equals(value)) {
                            this.bkValues.put(attrName, value);
                        }
                    }
                }
            }

        }

    }

    /**
     * Utility class to relay on during the creation of the the new grid. Retains
     * old children elements of each cell with their row and column. The
     * supported tag are the ones returned with getChildNodeTypesMap() provided
     * by the clipboard handler of the {@link ICell} passed.
     */
    private static final class ChildrenInfo {

        public ICell cell;
        public List<IMFElement> children;
        public int r;
        public int c;

        @SuppressWarnings("deprecation")
        public ChildrenInfo(final ICell cell, final int r, final int c) {
            this.cell = cell;
            final AbstractWebMLElementClipboardHandler clipboardHandler =
                    (AbstractWebMLElementClipboardHandler)cell
                            .getClipboardHandler();
            // Child node type names are joined with '|' into a single union selection. The result
            // is kept in its own list so later moves do not change which children are recorded.
            this.children =
                    new ArrayList<IMFElement>(cell.selectElements(StringUtils
                            .join(
                                    clipboardHandler.getChildNodeTypesMap()
                                            .keySet(),
                                    '|')));
            this.r = r;
            this.c = c;
        }

    }

}
