/*
 * Maps millisecond timestamps onto an axis whose ticks fall on calendar boundaries. setRange
 * measures the span and picks a tick spacing, a label pattern and a calendar field from three
 * parallel tables. configureTicks then widens the axis bounds to whole multiples of that spacing
 * and records the calendar step. drawGridLines and drawLabels reset the shared calendar to the
 * axis minimum and advance it one step per tick, so they rely on setRange having run first.
 */
package com.norralio.tools.graph;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * An axis for time/date data.
 */

public class TimeAxis extends Axis {
  /**
   * MONTH and YEAR are fixed at 30 and 365 days, so they only estimate tick counts; the drawing
   * loops step with Calendar.add, which uses real month and year lengths.
   */
  private static long MILLISECOND = 1L;
  private static long SECOND      = 1000L * MILLISECOND;
  private static long MINUTE      = 60L * SECOND;
  private static long HOUR        = 60L * MINUTE;
  private static long DAY         = 24L * HOUR;
  private static long WEEK        = 7L * DAY;
  private static long MONTH       = 30L * DAY;
  private static long YEAR        = 365L * DAY;

  public static String YEAR_FORMAT = "yyyy";
  public static String MONTH_YEAR_FORMAT = "MMM-yyyy";
  public static String DAY_MONTH_YEAR_FORMAT = "dd-MMM-yyyy";
  public static String DAY_TIME_FORMAT = "dd-MMM-yyyy HH:mm";
  public static String HOUR_MINUTE_FORMAT = "HH:mm";
  public static String TIME_FORMAT = "HH:mm:ss";
  public static String TIME_MILLIS_FORMAT = "HH:mm:ss.SSS";
  public static String SECOND_MILLIS_FORMAT = "ss.SSS";

  /**
   * Ordered largest first, and indexed in parallel with TICK_FORMATS and TICK_CALENDAR_FIELDS, so
   * all three arrays must keep the same length and order.
   */
  private static long[] TICK_SPACINGS = new long[]{ YEAR, 6L * MONTH,
    3L * MONTH, 2L * MONTH, MONTH, 15L * DAY, 10L * DAY, 5L * DAY,
    2L * DAY, 1L * DAY, 12L * HOUR, 6L * HOUR, 3L * HOUR, 2L * HOUR,
    1L * HOUR, 30L * MINUTE, 15L * MINUTE, 10L * MINUTE, 5L * MINUTE,
    2L * MINUTE, MINUTE, 30L * SECOND, 15L * SECOND, 10L * SECOND,
    5L * SECOND, 2L * SECOND, SECOND, 500L * MILLISECOND,
    250L * MILLISECOND, 100L * MILLISECOND, 50L * MILLISECOND,
    20L * MILLISECOND, 10L * MILLISECOND, 5L * MILLISECOND,
    2L * MILLISECOND, MILLISECOND };

  private static String[] TICK_FORMATS = new String[]{ YEAR_FORMAT,
    MONTH_YEAR_FORMAT, MONTH_YEAR_FORMAT, MONTH_YEAR_FORMAT,
    MONTH_YEAR_FORMAT, DAY_MONTH_YEAR_FORMAT, DAY_MONTH_YEAR_FORMAT,
    DAY_MONTH_YEAR_FORMAT, DAY_MONTH_YEAR_FORMAT, DAY_MONTH_YEAR_FORMAT,
    DAY_TIME_FORMAT, DAY_TIME_FORMAT, DAY_TIME_FORMAT, DAY_TIME_FORMAT,
    HOUR_MINUTE_FORMAT, HOUR_MINUTE_FORMAT, HOUR_MINUTE_FORMAT,
    HOUR_MINUTE_FORMAT, HOUR_MINUTE_FORMAT, HOUR_MINUTE_FORMAT,
    HOUR_MINUTE_FORMAT, TIME_FORMAT, TIME_FORMAT, TIME_FORMAT,
    TIME_FORMAT, TIME_FORMAT, TIME_FORMAT, TIME_MILLIS_FORMAT,
    SECOND_MILLIS_FORMAT, SECOND_MILLIS_FORMAT, SECOND_MILLIS_FORMAT,
    SECOND_MILLIS_FORMAT, SECOND_MILLIS_FORMAT, SECOND_MILLIS_FORMAT,
    SECOND_MILLIS_FORMAT, SECOND_MILLIS_FORMAT };

  private static int[] TICK_CALENDAR_FIELDS = new int[]{ Calendar.YEAR,
    Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH,
    Calendar.DATE, Calendar.DATE, Calendar.DATE, Calendar.DATE,
    Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY,
    Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY,
    Calendar.MINUTE, Calendar.MINUTE,
    Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE,
    Calendar.SECOND, Calendar.SECOND, Calendar.SECOND, Calendar.SECOND,
    Calendar.SECOND, Calendar.SECOND, Calendar.MILLISECOND,
    Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND,
    Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND,
    Calendar.MILLISECOND, Calendar.MILLISECOND };

  private DateFormat formatter = null;

  private String pattern;
  private Calendar calendar = Calendar.getInstance();
  private int stepField;
  private int stepCount;

  public void setRange(double min, double max) {
    super.setRange(min, max);

    long minTime = (long)getMinimum();
    long maxTime = (long)getMaximum();
    long range = maxTime - minTime;

    // Spans under 5 ms only change the label pattern; the bounds, tick count and step settings
    // keep their previous values.
    if (range < 5 * MILLISECOND) {
      pattern = SECOND_MILLIS_FORMAT;
    } else if (range <= 5 * YEAR) {
      // Takes the first, and so the largest, spacing that gives 4 to 10 ticks. For a 3-day range,
      // 2 days gives 1 tick and 1 day gives 3, so 12 hours (6 ticks) wins, selecting
      // DAY_TIME_FORMAT and HOUR_OF_DAY.
      int i = 0;
      for (i = 0; i < TICK_SPACINGS.length; i++) {
        long ticks = range / TICK_SPACINGS[i];

        if (ticks >= 4 && ticks <= 10) {
          break;
        }
      }

      pattern = TICK_FORMATS[i];
      configureTicks(TICK_SPACINGS[i], TICK_CALENDAR_FIELDS[i], minTime,
          maxTime);
    } else {
      pattern = YEAR_FORMAT;

      // Integer division rounds down to whole years: a 12-year range gives 12 / 5 = 2, so ticks
      // fall every 2 years.
      long tickSpacing = range / (5 * YEAR) * YEAR;

      configureTicks(tickSpacing, Calendar.YEAR, minTime, maxTime);
    }
  }

  /**
   * Smallest unit first, with FIELD_SIZES parallel, so alignTime resets the finer fields before it
   * reaches the step field.
   */
  private static int[] CALENDAR_FIELDS = new int[]{ Calendar.MILLISECOND,
    Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE,
    Calendar.MONTH, Calendar.YEAR };
  private static long[] FIELD_SIZES = new long[]{ MILLISECOND, SECOND,
    MINUTE, HOUR, DAY, MONTH, YEAR };

  /**
   * Resets every field finer than the step field to its minimum, such as 0 for hours or 1 for
   * DATE, then rounds the step field down to a multiple of the step. With raise it adds one step.
   * For a 12-hour step, 15:37:20.500 becomes 12:00:00.000, or 00:00 the next day when raised. This
   * changes the shared calendar.
   */
  private long alignTime(long spacing, int field, long time, boolean raise) {
    calendar.setTime(new Date(time));

    for (int i = 0; i < CALENDAR_FIELDS.length; i++) {
      int currentField = CALENDAR_FIELDS[i];

      if (currentField == field) {
        int value = calendar.get(currentField);
        int size = (int)(spacing / FIELD_SIZES[i]);
        int roundedValue = value - (value % size);

        calendar.set(currentField, roundedValue);

        if (raise) {
          calendar.add(currentField, size);
        }

        break;
      } else {
        calendar.set(currentField, calendar.getMinimum(currentField));
      }
    }

    return calendar.getTime().getTime();
  }

  /**
   * Pushes both bounds outward onto step boundaries and derives the tick count. For example, 00:00
   * on day 1 to 00:00 on day 4 with a 12-hour spacing gives 72 / 12 = 6 intervals, drawn as 7
   * marks.
   */
  private void configureTicks(long spacing, int field, long minTime, long maxTime) {
    long alignMinTime = alignTime(spacing, field, minTime, false);
    long alignMaxTime = alignTime(spacing, field, maxTime,  true);
    long range = alignMaxTime - alignMinTime;
    long tickCount = range / spacing;

    setMinimum(alignMinTime);
    setMaximum(alignMaxTime);
    setTickCount((int)tickCount);

    stepField = field;

    // Keeps the step as a count of the field, so the drawing loops can advance with Calendar.add.
    for (int i = 0; i < CALENDAR_FIELDS.length; i++) {
      int currentField = CALENDAR_FIELDS[i];

      if (field == currentField) {
        stepCount = (int)(spacing / FIELD_SIZES[i]);

        break;
      }
    }
  }

  /**
   * Uses formatter when it is set; otherwise it builds a SimpleDateFormat from the pattern on
   * every call, falling back to HOUR_MINUTE_FORMAT before any range has been set.
   */
  protected String formatLabel(double value) {
    DateFormat format;

    if (formatter == null) {
      if (pattern == null) {
        format = new SimpleDateFormat(HOUR_MINUTE_FORMAT);
      } else {
        format = new SimpleDateFormat(pattern);
      }
    } else {
      format = formatter;
    }

    return format.format(new Date((long)value));
  }

  /**
   * Draws one line per tick, from 0 to the given length. On a horizontal axis the mapped
   * coordinate is the y value, so the lines run along x.
   */
  public void drawGridLines(Graphics2D g, double position, int length) {
    g.setColor(getColor());
    g.setStroke(getStroke());

    Line2D shape = new Line2D.Double();

    calendar.setTime(new Date((long)getMinimum()));

    for (int i = 0; i <= getTickCount(); i++) {
      long time = calendar.getTime().getTime();
      double coord = toCoordinate(time);

      if (isHorizontal()) {
        shape.setLine(0, coord, length, coord);
      } else {
        shape.setLine(coord, 0, coord, length);
      }

      g.draw(shape);

      calendar.add(stepField, stepCount);
    }
  }

  /**
   * Fills the tick shapes first, then draws the labels in a second pass. Returns the largest label
   * width when horizontal, or the largest height otherwise.
   */
  public int drawLabels(Graphics2D g, double baseline) {
    Shape tick = getTickShape();

    g.setPaint(getTickPaint());
    g.setStroke(getTickStroke());

    calendar.setTime(new Date((long)getMinimum()));

    for (int i = 0; i <= getTickCount(); i++) {
      long time = calendar.getTime().getTime();
      double coord = toCoordinate(time);
      double x = 0.0;
      double y = 0.0;

      if (isHorizontal()) {
        x = baseline;
        y = coord;
      } else {
        x = coord;
        y = baseline;
      }

      Shape shape = AffineTransform.getTranslateInstance(x, y).
        createTransformedShape(tick);

      g.fill(shape);

      calendar.add(stepField, stepCount);
    }

    FontRenderContext frc = g.getFontRenderContext();
    Font originalFont = g.getFont();

    if (getLabelFont() != null) {
      g.setFont(getLabelFont());
    }

    g.setColor(getLabelColor());
    g.setPaint(getLabelColor());

    AffineTransform transform = new AffineTransform();

    if (getLabelTransform() != null) {
      transform.concatenate(getLabelTransform());
    }

    double maxLength = 0.0;

    Font originalLabelFont = g.getFont();
    // Labels are measured by passing the plain font's string bounds through the label transform,
    // but drawn with a font derived from that transform. This way rotated labels are placed by
    // their rotated bounding box.
    Font labelFont = originalLabelFont.deriveFont(transform);

    calendar.setTime(new Date((long)getMinimum()));

    int startIndex = 0;
    int endIndex = getTickCount();

    // Without edge labels the first and last ticks are skipped, and the calendar starts one step
    // later to match.
    if (!isLabelAtEdge()) {
      startIndex++;
      endIndex--;

      calendar.add(stepField, stepCount);
    }

    for (int i = startIndex; i <= endIndex; i++) {
      double time = calendar.getTime().getTime();
      double coord = toCoordinate(time);

      String label = formatLabel(time);

      Font font = g.getFont();
      Rectangle2D stringBounds = font.getStringBounds(label, frc);
      Shape shape = transform.createTransformedShape(stringBounds);
      Rectangle2D bounds = shape.getBounds2D();

      g.setFont(labelFont);

      double x = 0.0;
      double y = 0.0;

      if (isHorizontal()) {
        maxLength = Math.max(bounds.getWidth(), maxLength);

        // For side 1 the label's left edge sits at the offset past the baseline; otherwise its
        // right edge sits at the offset before it.
        if (getLabelSide() == 1) {
          x = baseline - bounds.getMinX() + getLabelOffset();
          y = coord - bounds.getCenterY();
        } else {
          x = baseline - (bounds.getWidth() + bounds.getMinX()) -
            getLabelOffset();
          y = coord - bounds.getCenterY();
        }
      } else {
        maxLength = Math.max(bounds.getHeight(), maxLength);

        // For side -1 the label's bottom sits at the offset above the baseline; otherwise its top
        // sits at the offset below. In both cases the label is centred on its tick.
        if (getLabelSide() == -1) {
          x = coord - bounds.getCenterX();
          y = baseline - (bounds.getHeight() + bounds.getMinY()) -
            getLabelOffset();
        } else {
          x = coord - bounds.getCenterX();
          y = baseline - bounds.getMinY() + getLabelOffset();
        }
      }

      g.drawString(label, (float)x, (float)y);
      // Restores the measuring font, so the next label's bounds come from the untransformed font.
      g.setFont(originalLabelFont);

      calendar.add(stepField, stepCount);
    }

    // Puts back the caller's font, which the label font may have replaced.
    g.setFont(originalFont);

    return (int)maxLength;
  }
}
