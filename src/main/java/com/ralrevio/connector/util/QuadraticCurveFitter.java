/*
 * Fits y = ax^2 + bx + c by least squares to the points added through addPointWithXValue, and
 * reports r^2. computeCurveParameterAOut is the public entry point. It calls three private
 * solvers, each of which rebuilds the power sums from the point list and solves the 3x3 normal
 * equations by Cramer's rule over the same determinant. It then measures the fit from the residual
 * and total sums of squares. Points are never removed, so each call refits every point added so
 * far.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility class will perform a least squared analysis on a set of points.
 * It will compute curve parameter A,B,C and the value r^2 (coefficient
 * of determination)
 *
 * The usual least squared analysis is for the equation y = a(x)+b but since we
 * have a curve instead we will compute y = ax^2 + bx + c.
 *
 */
public class QuadraticCurveFitter {

    private static class XYPoint {
        private final double x;
        private final double y;

        private XYPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Immutable result; with fewer than three points all four values are 0, so getY returns 0 for
     * every x.
     */
    public static class CurveParams {
        private final double mA;
        private final double mB;
        private final double mC;
        private final double mRsq;

        public CurveParams(double a, double b, double c, double rSquare) {
            super();
            this.mA = a;
            this.mB = b;
            this.mC = c;
            this.mRsq = rSquare;
        }

        public double getA() {
            return mA;
        }

        public double getB() {
            return mB;
        }

        public double getC() {
            return mC;
        }

        public double getRsq() {
            return mRsq;
        }

        /**
         * return y = ax^2 + bx + c
         */
        public double getY(double x) {
            return mA * x * x + mB * x + mC;
        }

        @Override
        public String toString() {
            return "CurveParams [mA=" + mA +
                    ", mB=" + mB +
                    ", mC=" + mC +
                    ", mRsq=" + mRsq + "]";
        }
    }

    private final List<XYPoint> points = new ArrayList<>();

    public void addPointWithXValue(double x, double y) {
        points.add(new XYPoint(x, y));
    }

    /**
     * Compute the curve parameters A, B, C and r^2 (coefficient of
     * determination). These values are in a CurveParams object which is then
     * returned.
     *
     * @return CurveParams object.
     */
    public CurveParams computeCurveParameterAOut() {
        // Three coefficients need at least three points; below that the zero result is returned
        // without solving.
        if (points.size() < 3)
            return new CurveParams(0, 0, 0, 0);

        final double a = computeCurveParameterA();
        final double b = computeCurveParameterB();
        final double c = computeCurveParameterC();
        final double ssErr = getSSerrWithCurveParamsA(a, b, c);
        final double ssTot = getSStot();
        // If every y equals the mean, ssTot is 0 and the division gives NaN or an infinity instead
        // of a ratio; an exact fit gives ssErr 0 and r^2 of 1.
        final double rSquare = 1 - (ssErr / ssTot);

        return new CurveParams(a, b, c, rSquare);
    }

    /**
     * @return the x^2 coefficient (Cramer's rule)
     */
    private double computeCurveParameterA() {
        if (points.size() < 3)
            return 0;

        // Solves a·Sx4 + b·Sx3 + c·Sx2 = Sx2y, a·Sx3 + b·Sx2 + c·Sx = Sxy and a·Sx2 + b·Sx + c·N =
        // Sy, where Sx4 is the sum of x^4, Sx2y the sum of x^2·y, and so on.
        final double Sx4 = getSx4();
        final double Sx3 = getSx3();
        final double Sx2 = getSx2();
        final double Sx = getSx();
        final double N = points.size();
        final double Sx2y = getSx2y();
        final double Sxy = getSxy();
        final double Sy = getSy();

        // s1, s2 and s3 are 2x2 minors of the normal matrix. x2 expands the matrix determinant
        // along its first column, and x1 does the same with that column replaced by the right-hand
        // sums.
        final double s1 = N * Sx2 - Sx * Sx;
        final double s2 = N * Sx3 - Sx * Sx2;
        final double s3 = Sx * Sx3 - Sx2 * Sx2;
        final double t1 = Sx2y * s1;
        final double t2 = Sxy * s2;
        final double t3 = Sy * s3;
        final double t4 = Sx4 * s1;
        final double t5 = Sx3 * s2;
        final double t6 = Sx2 * s3;

        final double x1 = t1 - t2 + t3;
        final double x2 = t4 - t5 + t6;
        // Example: points (0,1), (1,3), (2,7) give N=3, Sx=3, Sx2=5, Sx3=9, Sx4=17, Sy=11, Sxy=17,
        // Sx2y=31. So s1=6, s2=12, s3=2, x2=102-108+10=4 and x1=186-204+22=4, giving a=1. With
        // fewer than three distinct x values, x2 is 0 and a becomes NaN or infinite.
        final double a = x1 / x2;
        return a;
    }

    /**
     * @return the x coefficient (Cramer's rule)
     */
    private double computeCurveParameterB() {
        if (points.size() < 3)
            return 0;

        final double Sx4 = getSx4();
        final double Sx3 = getSx3();
        final double Sx2 = getSx2();
        final double Sx = getSx();
        final double N = points.size();
        final double Sx2y = getSx2y();
        final double Sxy = getSxy();
        final double Sy = getSy();

        final double s1 = N * Sx2 - Sx * Sx;
        final double s2 = N * Sx3 - Sx * Sx2;
        final double s3 = Sx * Sx3 - Sx2 * Sx2;
        // Sy1 to Sy3 place the right-hand sums in the b column; for the example points they are
        // 18, 38 and 8, so x1=306-342+40=4 and b=1.
        final double Sy1 = Sxy * N - Sy * Sx;
        final double Sy2 = Sx2y * N - Sy * Sx2;
        final double Sy3 = Sx2y * Sx - Sxy * Sx2;
        final double t1 = Sy1 * Sx4;
        final double t2 = Sy2 * Sx3;
        final double t3 = Sy3 * Sx2;
        final double t4 = Sx4 * s1;
        final double t5 = s2 * Sx3;
        final double t6 = Sx2 * s3;

        final double x1 = t1 - t2 + t3;
        final double x2 = t4 - t5 + t6;
        final double b = x1 / x2;
        return b;
    }

    /**
     * @return the constant term (Cramer's rule)
     */
    private double computeCurveParameterC() {
        if (points.size() < 3)
            return 0;

        final double Sx4 = getSx4();
        final double Sx3 = getSx3();
        final double Sx2 = getSx2();
        final double Sx = getSx();
        final double N = points.size();
        final double Sx2y = getSx2y();
        final double Sxy = getSxy();
        final double Sy = getSy();

        final double s1 = N * Sx2 - Sx * Sx;
        final double s2 = N * Sx3 - Sx * Sx2;
        final double s3 = Sx * Sx3 - Sx2 * Sx2;
        // For the example points Sy4 to Sy6 are 4, 6 and -2, so x1=68-54-10=4 and c=1, giving y =
        // x^2 + x + 1.
        final double Sy4 = Sx2 * Sy - Sx * Sxy;
        final double Sy5 = Sy * Sx3 - Sx2y * Sx;
        final double Sy6 = Sxy * Sx3 - Sx2y * Sx2;
        final double t1 = Sx4 * Sy4;
        final double t2 = Sx3 * Sy5;
        final double t3 = Sx2 * Sy6;
        final double t4 = Sx4 * s1;
        final double t5 = Sx3 * s2;
        final double t6 = Sx2 * s3;

        final double x1 = t1 - t2 + t3;
        final double x2 = t4 - t5 + t6;
        final double c = x1 / x2;
        return c;
    }

    private double getSx() {
        double x_sum = 0;
        for (XYPoint m : points) {
            x_sum += m.x;
        }
        return x_sum;
    }

    private double getSy() {
        double y_sum = 0;
        for (XYPoint m : points) {
            y_sum += m.y;
        }
        return y_sum;
    }

    private double getSx2() {
        double x_2 = 0;
        for (XYPoint m : points) {
            x_2 += Math.pow(m.x, 2);
        }
        return x_2;
    }

    private double getSx3() {
        double x_3 = 0;
        for (XYPoint m : points) {
            x_3 += Math.pow(m.x, 3);
        }
        return x_3;
    }

    private double getSx4() {
        double x_4 = 0;
        for (XYPoint m : points) {
            x_4 += Math.pow(m.x, 4);
        }
        return x_4;
    }

    private double getSxy() {
        double xy = 0;
        for (XYPoint m : points) {
            xy += m.x * m.y;
        }
        return xy;
    }

    private double getSx2y() {
        double x_2y = 0;
        for (XYPoint m : points) {
            x_2y += Math.pow(m.x, 2) * m.y;
        }
        return x_2y;
    }

    private double getYMean() {
        double y_mean = 0;
        y_mean = getSy() / points.size();
        return y_mean;
    }

    private double getSStot() {
        double ss_tot = 0;
        for (XYPoint m : points) {
            // getYMean is recomputed for every point, so this loop costs time proportional to the
            // square of the point count; for the example points it gives 168/9.
            ss_tot += Math.pow((m.y - getYMean()), 2);
        }
        return ss_tot;
    }

    /**
     * Sum of the squared differences between each stored y and the curve's value at the same x.
     */
    private double getSSerrWithCurveParamsA(double a, double b, double c) {
        double ss_err = 0;
        for (XYPoint m : points) {
            double yOut = getPredictedYForX(m.x, a, b, c);
            ss_err += Math.pow((m.y - yOut), 2);
        }
        return ss_err;
    }

    private double getPredictedYForX(double x, double a, double b, double c) {
        double yOut = (a * Math.pow(x, 2)) + (b * x) + c;
        return yOut;
    }

}
