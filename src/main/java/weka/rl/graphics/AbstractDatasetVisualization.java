/*
 * Wraps a relational clusterer's result as a JFreeChart scatter plot in its own window. The
 * constructor stores the clusterer and calls the subclass's createDataset, which fills the
 * dataset, text annotations and cluster shapes. view() later reads those three fields to draw the
 * chart, so the chart shows whatever createDataset left behind.
 */
package weka.rl.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Ellipse2D;
import java.text.NumberFormat;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.RefineryUtilities;

import weka.core.Summarizable;
import weka.rl.clusterers.RelClusterer;

public  abstract class AbstractDatasetVisualization extends ApplicationFrame 
							implements Summarizable {

	protected XYSeries[] datasetArray;
	protected XYTextAnnotation[] plot_annotations = null;
	protected Ellipse2D[] plot_clusters = null;
	
	NumberFormat regularNumberformat;
	protected XYDataset dataset = null;
	protected JFreeChart chart;
	 
	protected RelClusterer model;
	
	/**
	 * createDataset runs inside this superclass constructor, before any subclass field
	 * initializers, so implementations may rely only on their argument and static state; its
	 * exceptions are printed and swallowed.
	 */
	public AbstractDatasetVisualization(RelClusterer clusterer) {
		super("Rel_weka: "+clusterer.getInstances().relationName());
		model = clusterer;
		
		regularNumberformat = NumberFormat.getInstance();
		regularNumberformat.setMaximumFractionDigits(0);

		try{
			createDataset(model);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns "N/A" for zero, negatives, NaN and values at or above Double.MAX_VALUE, since the
	 * test is against the smallest positive double; otherwise it rounds to a whole number, e.g.
	 * 12.6 gives "13".
	 */
	protected String PKformat(double number) {
	    if (number <= Double.MIN_VALUE
	    		|| number >= Double.MAX_VALUE
	    		|| Double.isNaN(number)){
	    	return "N/A";
	    }else{
	    	return regularNumberformat.format(number);
	    }
	}
	
	public void view(){

		JFreeChart chart = ChartFactory.createScatterPlot(
	            model.getClass()+" on " + model.getInstances().relationName(), 
	            "X",
	            "Y",
	            dataset, 
	            PlotOrientation.VERTICAL, 
	            true, 
	            true, 
	            false
		);
 
		XYPlot plot = (XYPlot) chart.getPlot();
		if (null != plot_clusters){
			for (int i = 0; i < plot_clusters.length; i++) {
				// Ellipse i is filled with a faint copy of series i's colour, so plot_clusters
				// must be in the same order as the dataset's series.
				plot.addAnnotation(new XYShapeAnnotation(plot_clusters[i],
						new BasicStroke(0.5f), Color.LIGHT_GRAY, 
						translucent((Color)plot.getRenderer().getItemPaint(i, 0))
				));
			}
		}
		if (null != plot_annotations){
			for (int i = 0; i < plot_annotations.length; i++) {
				plot.addAnnotation(plot_annotations[i]);
			}
		}
		
		NumberAxis axis = (NumberAxis)plot.getRangeAxis();
		// The range axis is fitted to the data rather than stretched to zero and always spans at
		// least one unit.
		axis.setAutoRangeIncludesZero(false);
		axis.setAutoRangeMinimumSize(1.0);
		
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setPreferredSize(new java.awt.Dimension(500, 270));
		setContentPane(chartPanel);
		
		this.setSize(600,450);
		RefineryUtilities.centerFrameOnScreen(this);
		this.setVisible(true);		
	}

    private Color translucent(Color template) {
    	// Alpha 50 out of 255 keeps the members drawn over the ellipse visible.
    	return new Color(template.getRed(), template.getGreen(), template.getBlue(), 50);
    }

	public XYDataset getDataset() {
		return dataset;
	}

	public  abstract void createDataset(RelClusterer model) throws Exception;
	public abstract String toSummaryString();
	
	

	
	
}
