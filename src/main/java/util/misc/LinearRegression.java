package util.misc;

/**
 * Least-squares fits.
 */
public class LinearRegression
{
	/**
	 * Fits y = a + b * x over n pairs stored interleaved as {x0, y0, x1, y1, ...}. Returns {a, b}
	 * in result when it is given, else in a new array. With all x equal, b is 0 and a the mean y.
	 */
	public static double[] OneRegression( double[] pairs, int n, double[] result )
	{
		if ( result == null )
			result = new double[2];
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		for ( int i = 0; i < n; ++i )
		{
			double x = pairs[i * 2], y = pairs[i * 2 + 1];
			sx += x;
			sy += y;
			sxx += x * x;
			sxy += x * y;
		}
		double d = n * sxx - sx * sx;
		double b = d == 0 ? 0 : ( n * sxy - sx * sy ) / d;
		result[0] = n == 0 ? 0 : ( sy - b * sx ) / n;
		result[1] = b;
		return result;
	}
}
