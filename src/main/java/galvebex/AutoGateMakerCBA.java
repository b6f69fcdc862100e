package galvebex;

import com.treestar.flowjo.application.compeditor.model.BinFlags2D;
import com.treestar.flowjo.core.gates.ScalePolygon;
import com.treestar.flowjo.core.histogram.Histogram2D;
import com.treestar.lib.Debug;
import com.treestar.lib.fjml.types.ScalePoint;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a gate region in a square 2D histogram: locates the peak near the event centroid, grows a
 * bin region from a point stepped away from that peak, and turns the flagged bins into a polygon.
 */
public class AutoGateMakerCBA {
	private final Histogram2D f2DHistogram;
	private final int fDimension;
	private BinFlags2D fBinFlags;

	/**
	 * The histogram may be null, giving a dimension of 0; inCount is never read. Only getWidth
	 * sets the dimension, so the histogram is treated as square.
	 */
	public AutoGateMakerCBA(Histogram2D matrix, int inCount) {
		f2DHistogram = matrix;
		fDimension = f2DHistogram==null? 0: f2DHistogram.getWidth();
	}
	
	/**
	 * Half-open test, true for min <= val < max, so max is the first value out of range.
	 */
	private boolean inRange(int val, int min, int max) {
		return val < max && val >= min;
	}


	/**
	 * Returns null when the histogram holds no events or the rounded centroid falls outside the
	 * grid, and when no bin on the rays from the peak falls below a tenth of the peak.
	 */
	public ScalePolygon createPolygonForGate()
	{
		// Just find the centroid of all populated bins, and use a starting point near there
		double xSum = 0, ySum = 0, totalEventCt = 0;
		for (int x = 0; x < fDimension; x++) {
			for (int y = 0; y < fDimension; y++) {
				double val = f2DHistogram.get(x, y);
				xSum += (x*val);
				ySum += (y*val);
				totalEventCt += val;
			}
		}
		if (totalEventCt == 0) {
			Debug.println("No events in Histo2D in createPolygonForGate");
			return null;
		}
		double xCenter = xSum/totalEventCt;
		double yCenter = ySum/totalEventCt;

		// Adding 0.5 and truncating rounds the non-negative centroid to the nearest bin, so 3.6
		// becomes bin 4.
		int cX = (int) (xCenter + .5);
		int cY = (int) (yCenter + .5);
		if (!inRange(cX, 0, fDimension) || !inRange(cY, 0, fDimension)) {
                    System.out.println("!inRange(cy or xy) null");
			return null;
		}


		// Apparently, the idea here is to find the largest bin centered around the centroid
		boolean foundHigh = false;
		// The window covers cX-2 to cX+1 because the upper bound is exclusive, so the peak may sit
		// left of or below the centroid but not two bins right of or above it.
		int radius, maxX=cX+2, maxY=cY+2;
		double val, maxVal=0;
		int x, y;
		// The window never moves, so the second pass finds nothing above maxVal and the loop ends
		// after two passes at most.
		while (!foundHigh) {
			foundHigh = true;
			radius = 2;
			for (x=Math.max(0, cX-radius); x < Math.min(fDimension, cX+radius); x++) {
				for (y=Math.max(0, cY - radius); y < Math.min(fDimension, cY +radius); y++) {
					val = f2DHistogram.get(x, y);
					if (val > maxVal) {
						maxY = y;
						maxX = x;
						maxVal = val;
						foundHigh = false;
					}
				}
			}
		}

		// At this point we have the highest bin within the radius 2 square around the centroid
		autoRegionFind(maxX,maxY);	// find a region around max point
		if (fBinFlags != null)
			fBinFlags.inflateRegion(1);

		return convertToPolygon();

	}



	// Step offsets for the eight neighbouring directions
	private static final int arf_deltaX[] = {1,  1,  1, 0, -1, -1, -1, 0};
	private static final int arf_deltaY[] = {-1, 0, 1, 1, 1, 0, -1, -1};

	/**
	 * Walks outward from the peak one ring at a time until some direction hits a bin below a tenth
	 * of the peak, never less than 1. It then tries regions seeded along that direction and keeps
	 * the farthest one whose size stays steady.
	 */
	private void autoRegionFind(int xPos, int yPos) {
		double mode = f2DHistogram.get(xPos, yPos); // should be 'max'
		// With a peak of 50 this gives 5; with a peak of 8 the floor of 1 applies.
		double targetThreshold = Math.max(1, mode/10);

		double maxThreshold = mode/2;

		int bestDirection = -1;
		int iDirection;
		int iSteps = 0;
		int minSteps = 2;
		// If every in-range bin along the eight rays stays at or above the threshold, the loop
		// ends once the step passes the grid and no region is made.
		while (bestDirection<0 && iSteps<fDimension) {
			iSteps++;
			int x, y;
			for (iDirection=0; iDirection<8 && bestDirection<0; iDirection++) {
				x = xPos + iSteps * arf_deltaX[iDirection];
				y = yPos + iSteps * arf_deltaY[iDirection];
				if (inRange(x,0,fDimension) && inRange(y,0,fDimension)) {
					double val = f2DHistogram.get(x, y);
					if (val<targetThreshold)
						bestDirection = iDirection;
				}
			}
		}
		if (bestDirection<0)
			return;
		if (iSteps<minSteps)
			iSteps = minSteps;
		// With a hit at step 1 this makes iSteps 3, so the arrays hold steps 0 to 2 and the scan
		// below tries step 2.
		iSteps++; // increase to ensure that loop below finds at least 2 bins
		double[] regionSize = new double[iSteps];
		double[] inflatedRegionSize = new double[iSteps];
		double[] regionCentroidOffset = new double[iSteps];


		// test regions along vector away from maximum bin
		double val;
		int i, j;
		int jStep;
		int firstStep=minSteps, lastStep=iSteps;
		int width=f2DHistogram.getWidth(), height=f2DHistogram.getHeight();
		ScalePoint curCentroid, centroid=new ScalePoint();


		// Scans from the farthest step inward. A seed brighter than half the peak moves firstStep
		// beyond it, so the size comparison only uses steps farther out.
		for (jStep=lastStep-1; jStep>=firstStep; jStep--) {
			// Negative coordinates are clamped to 0 here, but the seed used at the end is not
			// clamped; autoRegion clamps it itself.
			i = Math.max(0, xPos+(jStep)*arf_deltaX[bestDirection]);
			j = Math.max(0, yPos+(jStep)*arf_deltaY[bestDirection]);
			if (i>=width || j>=height)
				continue;
			val = f2DHistogram.get(i, j); // = mode of region tried
			if (val > maxThreshold) {
				firstStep = jStep+1;
			}
			else {
				autoRegion(i,j); // start region at this bin
				smoothRegion();
				regionSize[jStep] = fBinFlags.regionArea();
				curCentroid = fBinFlags.regionCentroid();
				// No offset is recorded until a centroid has been seen, since a zero x stands for
				// none yet.
				if (centroid.getX()!=0)
					regionCentroidOffset[jStep] = (float) Math.sqrt((centroid.getX()-curCentroid.getX())*(centroid.getX()-curCentroid.getX())+(centroid.getY()-curCentroid.getY())*(centroid.getY()-curCentroid.getY()));
				centroid = curCentroid;
				fBinFlags.inflateRegion(1);
				inflatedRegionSize[jStep] = fBinFlags.regionArea();
			}
		}
		float acceptableIncrease;
		// A step is rejected when its region grew by more than 50% over the inflated region of the
		// previous step (30% above 100 bins), or its centroid moved more than one bin.
		for (jStep=firstStep+1; jStep<lastStep; jStep++) {
			acceptableIncrease=1.5f;
			if (regionSize[jStep]>100) acceptableIncrease = (float) 1.3;
			if (regionSize[jStep] > acceptableIncrease*inflatedRegionSize[jStep-1]
					|| regionCentroidOffset[jStep]>1) {
				lastStep=jStep-1;
			}
		}
		// The final region starts at the last accepted step; lastStep is still the array length
		// when no step was rejected.
		jStep = Math.min(lastStep, iSteps-1);
		autoRegion(xPos+(jStep)*arf_deltaX[bestDirection], yPos+(jStep)*arf_deltaY[bestDirection]); // start region at this bin
		smoothRegion();

	}


	/**
	 * Applies the library's default inflation to the current region and does nothing when none
	 * exists yet.
	 */
	private void smoothRegion() {
		if (fBinFlags != null) {
			fBinFlags.inflateRegion();
		}
	}

	/**
	 * Clamps val into [min, max], both ends included.
	 */
	private int pinVal(int val, int min, int max) {
		if (val<min)
			return min;
		if (val>max)
			return max;
		return val;

	}

	/**
	 * Region grower
	 * @param xPos starting location
	 * @param yPos starting location
	 */
	private void autoRegion(int xPos, int yPos)
	{
		// Any earlier region is dropped before the new one is built, so a failure partway leaves
		// no stale flags behind.
		fBinFlags = null;	// force a delete
		xPos = pinVal(xPos, 0, fDimension-1);
		yPos = pinVal(yPos, 0, fDimension-1);

		// Define the minimum value needed for this region to grow from here to its neighbors
		double minValue = f2DHistogram.get(xPos, yPos);

		// Breadth-first flood fill over the four edge neighbours. A bin joins only if its count is
		// at least the seed's count, so the region is every connected bin as high as the start.
		fBinFlags = new BinFlags2D(fDimension);
		// Now, pour out from these points into adjacent points
		List<Point> binsToTest = new ArrayList<Point>();
		Point bin = new Point(xPos, yPos);
		binsToTest.add(bin);

		// Mark the starting position and add it to the work list
		fBinFlags.set(xPos,yPos, true);
		Point currentBin;
		while (binsToTest.size() > 0) {
			currentBin = binsToTest.get(0);
			testBinThreshold(currentBin.x-1, currentBin.y, minValue, binsToTest);
			testBinThreshold(currentBin.x+1, currentBin.y, minValue, binsToTest);
			testBinThreshold(currentBin.x, currentBin.y-1, minValue, binsToTest);
			testBinThreshold(currentBin.x, currentBin.y+1, minValue, binsToTest);
			binsToTest.remove(0);
		}
	}

	/**
	 * Flags each bin as it is queued, so no bin is queued twice and the fill always ends.
	 */
	private void testBinThreshold(int x, int y, double minValue, List<Point> binsToTest)
	{
		// first make sure this bin is valid
		if (x<0 || x>= fDimension || y<0 || y>= fDimension)
			return;
		if (fBinFlags.get(x, y))
			return;  // already there
		double value = f2DHistogram.get(x, y);
		if (value >= minValue) {
			Point testBin = new Point(x, y);
			fBinFlags.set(x,y, true);
			binsToTest.add(testBin);
		}
	}


        /**
	 * Convert a set of bits to a ScalePolygon. At this point it is a matrix of boolean values
	 * indicating whether individual bins are included or not.
	 * @return the reduced polygon, or null if no region was found
	 */
	private ScalePolygon convertToPolygon()
	{
		if (fBinFlags==null) {
			System.out.println("fBinFlags null in ScalePolygon");
			return null;
		}
		// Reducing to 6 points keeps the gate shape small.
		ScalePolygon poly = new ScalePolygon(fBinFlags, fDimension);
		poly.reducePoints(6);
		return poly;
	}

}
