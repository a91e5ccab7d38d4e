/*
 * Draws XY items by handing each call to a wrapped renderer, except that items whose y value is
 * null or NaN are skipped, which leaves a gap in the line. The plot is set on both renderers. The
 * state returned by the wrapped renderer's initialise is the one later passed back into its
 * drawItem.
 */
package com.belridex.manage.jmx.gui;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

/**
 * Draws a statistic chart through another renderer, skipping items whose
 * value is missing or not a number.
 */
public class BelriDexXYItemRenderer
    extends StandardXYItemRenderer
{
    private final XYItemRenderer _wrapped;

    public BelriDexXYItemRenderer(XYItemRenderer wrapped)
    {
        _wrapped = wrapped;
    }

    /**
     * Both renderers get the plot, so the wrapped one, which does the drawing, refers to the same
     * plot as this one.
     */
    public void setPlot(XYPlot plot)
    {
        super.setPlot(plot);
        _wrapped.setPlot(plot);
    }

    public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea,
        XYPlot plot, XYDataset dataset, PlotRenderingInfo info)
    {
        return _wrapped.initialise(g2, dataArea, plot, dataset, info);
    }

    public void drawItem(Graphics2D g2, XYItemRendererState state,
        Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
        ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
        int series, int item, CrosshairState crosshairState, int pass)
    {
        // A null or NaN y is dropped here before the wrapped renderer sees it, so nothing is drawn
        // for that item.
        Number y = dataset.getY(series, item);
        if (y == null || Double.isNaN(y.doubleValue()))
            return;
        _wrapped.drawItem(g2, state, dataArea, info, plot, domainAxis,
            rangeAxis, dataset, series, item, crosshairState, pass);
    }

    public LegendItem getLegendItem(int datasetIndex, int series)
    {
        return _wrapped.getLegendItem(datasetIndex, series);
    }
}
