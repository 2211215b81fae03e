package org.n52.security.enforcement.interceptors.sos.utils;

import java.awt.geom.Point2D;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.w3c.dom.Node;

/**
 * Date and coordinate helpers for the SOS interceptors.
 */
public class SOSInterceptorUtilities {

	/**
	 * Reads an ISO 8601 date-time with "Z" or an offset, such as 2012-11-19T13:30:00.000+01:00.
	 */
	public static Date parseISODate(String isoDate) throws ParseException {
		try {
			return Date.from(OffsetDateTime.parse(isoDate.trim()).toInstant());
		} catch (DateTimeParseException e) {
			throw new ParseException("Not an ISO 8601 date: " + isoDate, e.getErrorIndex());
		}
	}

	/**
	 * @param coordinates
	 *            "x y", as in a gml:lowerCorner
	 */
	public static Point2D create2DPointFromString(String coordinates) {
		String[] xy = coordinates.trim().split("\\s+");
		return new Point2D.Double(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
	}

	/**
	 * Intersects the requested box with the allowed one.
	 * 
	 * @return the upper corner at index 0 and the lower corner at index 1
	 */
	public static Point2D[] restrictPoints(Point2D requestedUpperCorner, Point2D requestedLowerCorner,
			Point2D allowedUpperCorner, Point2D allowedLowerCorner) {
		Point2D upperCorner = new Point2D.Double(
			Math.min(requestedUpperCorner.getX(), allowedUpperCorner.getX()),
			Math.min(requestedUpperCorner.getY(), allowedUpperCorner.getY()));
		Point2D lowerCorner = new Point2D.Double(
			Math.max(requestedLowerCorner.getX(), allowedLowerCorner.getX()),
			Math.max(requestedLowerCorner.getY(), allowedLowerCorner.getY()));
		return new Point2D[] {upperCorner, lowerCorner};
	}

	/**
	 * Clips the lowerCorner and upperCorner children of the envelope, of any GML version, to the
	 * allowed box in place.
	 */
	public static Node restrictBoundingBox(Node envelope, Point2D allowedUpperCorner, Point2D allowedLowerCorner) {
		Node lowerCornerNode = null;
		Node upperCornerNode = null;
		for (Node child = envelope.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ("lowerCorner".equals(child.getLocalName())) {
				lowerCornerNode = child;
			} else if ("upperCorner".equals(child.getLocalName())) {
				upperCornerNode = child;
			}
		}
		Point2D[] restrictedPoints = restrictPoints(
			create2DPointFromString(upperCornerNode.getTextContent()),
			create2DPointFromString(lowerCornerNode.getTextContent()),
			allowedUpperCorner, allowedLowerCorner);
		upperCornerNode.setTextContent(new StringBuffer()
			.append(restrictedPoints[0].getX()).append(" ").append(restrictedPoints[0].getY()).toString());
		lowerCornerNode.setTextContent(new StringBuffer()
			.append(restrictedPoints[1].getX()).append(" ").append(restrictedPoints[1].getY()).toString());
		return envelope;
	}

}
