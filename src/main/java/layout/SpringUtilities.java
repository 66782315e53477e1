package layout;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities {

	/**
	 * Places the first rows*cols children of parent, which has a SpringLayout, row by row in a
	 * grid. Each column is as wide as its widest cell and each row as tall as its tallest. The grid
	 * starts at initialX/initialY, has xPad/yPad between cells, and the parent is sized to fit it
	 * with the same margin on the far sides.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols,
			int initialX, int initialY, int xPad, int yPad) {
		// Throws ClassCastException unless parent uses SpringLayout, and getComponent throws when
		// parent has fewer than rows*cols children.
		SpringLayout layout = (SpringLayout) parent.getLayout();
		SpringLayout.Constraints[][] cells = new SpringLayout.Constraints[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				cells[r][c] = layout.getConstraints(parent.getComponent(r * cols + c));

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			// Padding goes only between columns, so the first column starts exactly at initialX.
			if (c > 0) x = Spring.sum(x, Spring.constant(xPad));
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) width = Spring.max(width, cells[r][c].getWidth());
			for (int r = 0; r < rows; r++) {
				cells[r][c].setX(x);
				cells[r][c].setWidth(width);
			}
			x = Spring.sum(x, width);
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			if (r > 0) y = Spring.sum(y, Spring.constant(yPad));
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) height = Spring.max(height, cells[r][c].getHeight());
			for (int c = 0; c < cols; c++) {
				cells[r][c].setY(y);
				cells[r][c].setHeight(height);
			}
			y = Spring.sum(y, height);
		}

		SpringLayout.Constraints edges = layout.getConstraints(parent);
		// The right margin repeats initialX. With initialX 6, xPad 5 and columns 50 and 40 wide,
		// EAST is 6+50+5+40+6 = 107.
		edges.setConstraint(SpringLayout.EAST, Spring.sum(x, Spring.constant(initialX)));
		edges.setConstraint(SpringLayout.SOUTH, Spring.sum(y, Spring.constant(initialY)));
	}
}
