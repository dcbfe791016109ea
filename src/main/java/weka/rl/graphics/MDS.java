/*
 * Lays the clusterer's instances out in the plane so that scaled Euclidean distances approach the
 * relational distances, then groups the points into one scatter series per cluster. The layout
 * starts from seeded random points and runs sweeps of per-point Newton steps that lower the
 * relative stress, the sum over pairs of (d - d_hat)^2 / d^2. A sweep is kept only if it lowers
 * the stress, and is otherwise undone. The final positions fill the inherited dataset, labels and
 * centroid circles, and iterations and current_error feed toSummaryString.
 */
package weka.rl.graphics;

import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;

import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import weka.core.Instance;
import weka.core.Instances;
import weka.core.OptionHandler;
import weka.core.Utils;
import weka.rl.clusterers.AbstractRelClusterer;
import weka.rl.clusterers.Cluster;
import weka.rl.clusterers.RelClusterEvaluation;
import weka.rl.clusterers.RelClusterer;
import weka.rl.core.EMatrix;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.distance.RelDistance;

public class MDS extends AbstractDatasetVisualization 
							 implements OptionHandler
{
	private static final double FUDGE	= 1e-5;
	/**
	 * The layout stops once the relative stress is at or below 0.01.
	 */
	private static final double TOL		= 0.01;
	private static final int X				= 0;
	private static final int Y				= 1;
	
	private int    iterations;
	private double current_error;
	
	private static double ratio_transformation = 10;
	
	public MDS(RelClusterer clusterer){
		super(clusterer);
	}
	
	
	public void createDataset(RelClusterer model) throws Exception{
		
		if (model == null)  return;
		
		Cluster[] clusterings = model.getClusterings();
		Relation instances = model.getInstances();
		int totalNumInstances = instances.numInstances();
	
		// Row i holds the plane position of relation instance i; R2instances_previous keeps the
		// last accepted layout.
		double[][] R2instances = new double[totalNumInstances][2];
		double[][] R2instances_previous = new double[totalNumInstances][2];
		
		double sum = 0,
			   error_previous = 0;
		
		RelDistance rel_distance = model.getRelDist();
	
		EMatrix d = new EMatrix(totalNumInstances,totalNumInstances);
		EMatrix d_hat = new EMatrix(totalNumInstances,totalNumInstances);
		
		// initialize and compute R2instances and distances.
		Random rand = new Random(RelUtils.getCommonSeed());
		// pks lists every index, and dup_pk is the queue of indices still to move in the current
		// sweep.
		ArrayList pks = new ArrayList(),
				  dup_pk = new ArrayList();

		for (int i=0; i < totalNumInstances; i++) {
			R2instances[i][X] = rand.nextDouble();
			R2instances[i][Y] = rand.nextDouble();
			pks.add(new Integer(i));
			dup_pk.add(new Integer(i));
		}
		
		for (int i=0; i < totalNumInstances; i++) {
			R2instances_previous[i][X] = R2instances[i][X];
			R2instances_previous[i][Y] = R2instances[i][Y];
			
			// Starting j at i fills the zero diagonal of d and d_hat; later loops skip k == l so
			// those zeros are never divided by.
			for (int j = i; j < totalNumInstances; j++) {
				double dist1 = rel_distance.distance(instances.instance(i), instances.instance(j));
					d.setElement(i, j, dist1);
					d.setElement(j, i, dist1);
					double dist2 = distance(R2instances[i][X],R2instances[i][Y],
							R2instances[j][X],R2instances[j][Y]);					
					d_hat.setElement(i, j, dist2);
					d_hat.setElement(j, i, dist2);

					
					
				// The diagonal is skipped because a point's model distance to itself is 0 and
				// would divide by zero. Each pair adds (d - d_hat)^2 / d^2; e.g. d=5, d_hat=6
				// adds 0.04.
				if (j > i) error_previous += Math.pow(dist1-dist2,2)/Math.pow(dist1,2);
			}
		}

		current_error = error_previous;
		EMatrix d_hat_previous = new EMatrix(d_hat.getAllElements());

		int k=0;
		iterations = 0;
		// Ends after at most 50 sweeps, or earlier when the error of the last sweep tried, kept or
		// not, falls to TOL or below.
		while (current_error > TOL && iterations < 50) {
			iterations++;
			
			while (dup_pk.size() > 0) {
				// Drawing and removing a random queued index moves each point exactly once per
				// sweep, in random order.
				k = ((Integer)dup_pk.remove(rand.nextInt(dup_pk.size()))).intValue(); 
				/* Gradient.*/
				EMatrix gradient = new EMatrix(2,1);
				
				/* Hessian.*/
				EMatrix hessian = new EMatrix(2,2);

				// get gradient 2x1.
				for (int a = 0; a < 2; a++) {
					sum=0;
					// d_hat is not refreshed while points move, so every step in a sweep uses the
					// distances from the sweep's start. Any zero off-diagonal d or d_hat makes a
					// term infinite or NaN.
					for (int l = 0; l < totalNumInstances; l++) {																		
						if (k != l) {
							sum += ((d_hat.getElement(k,l)-d.getElement(k,l))/
									(d_hat.getElement(k,l)*Math.pow(d.getElement(k,l),2)))*
									(R2instances[k][a]-R2instances[l][a]);
						}
					}
					gradient.setElement(a,0,2*sum);
				}
				
				// Get Hessian.
				for (int a = 0; a < 2; a++) {
					for (int b = 0; b < 2; b++) {
						sum = 0;
						double sum2 = 0;
						// Diagonal entries are 2*sum(1/d^2) minus 2*sum((d_hat^2 -
						// diff_a^2)/(d*d_hat^3)). Off-diagonal entries are
						// 2*sum(diff_a*diff_b/(d_hat^3*d)), because sum2 stays 0 when a != b.
						for (int l = 0; l < totalNumInstances; l++) { // compute hessian .
							if ( k != l ) { 
								if (a != b) {
									sum += (R2instances[k][a]-R2instances[l][a])*
									(R2instances[k][b]-R2instances[l][b])/
									(Math.pow(d_hat.getElement(k,l),3) * d.getElement(k,l));							
								}else {
									sum += 1/Math.pow(d.getElement(k,l),2);
									sum2 += (Math.pow(d_hat.getElement(k,l),2) - Math.pow(R2instances[k][a]-R2instances[l][a],2))/
									(d.getElement(k,l)* Math.pow(d_hat.getElement(k, l),3));
								}
							}
						}
						sum*=2;
						sum2*=2;
						sum-=sum2;
						hessian.setElement(a,b,sum);
					}
				} 
								
				EMatrix X_k = new EMatrix(2,1);
				X_k.setElement(0,0,R2instances[k][X]);
				X_k.setElement(1,0,R2instances[k][Y]);				
				
				// Newton step: X_k - hessian^(-1) * gradient
				EMatrix step= (hessian.getInverse().multiply(gradient));
				EMatrix X_kplus1 = X_k.substract(step);
				R2instances[k][X] = X_kplus1.getElement(0,0);
				R2instances[k][Y] = X_kplus1.getElement(1, 0);
			} // new positions for k
			// recompute the error E (error).
			current_error = 0;
			// Recomputing over the strict upper triangle refreshes d_hat for the next sweep and
			// sums each pair once.
			for (int i = 0; i < totalNumInstances; i++) {				
				for (int j = i+1; j < totalNumInstances; j++) {
						double dist = distance(R2instances[i][X],R2instances[i][Y],
								R2instances[j][X],R2instances[j][Y]);
						d_hat.setElement(i, j, dist);
						d_hat.setElement(j, i, dist);
						current_error += Math.pow(d.getElement(i, j)-dist,2)/Math.pow(d.getElement(i, j),2);
				}
			}
		
			for (int i = 0; i < totalNumInstances; i++) {
				dup_pk.add(pks.get(i));
			}			
			
			System.err.print("MDS "+iterations+"\terror "+current_error);
			// A tie counts as a rejection. On rejection, positions and d_hat go back to the last
			// accepted state and rand is reseeded, so the retried sweep differs only in the order
			// it visits points.
			if (current_error < error_previous ) {		
				System.out.println("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+error_previous+" passe avec "+(error_previous - current_error));
				error_previous = current_error;
				for (int i = 0; i < R2instances.length; i++){
					R2instances_previous[i][X] = R2instances[i][X];
					R2instances_previous[i][Y] = R2instances[i][Y];
				}
				d_hat_previous = new EMatrix(d_hat.getAllElements());
			}else{
				System.err.println(" invalidates @ "+(error_previous - current_error));
				// revert to previous step
					
				for (int i = 0; i < R2instances.length; i++){
					R2instances[i][X] = R2instances_previous[i][X];
					R2instances[i][Y] = R2instances_previous[i][Y];
				}
				
				rand = new Random(RelUtils.nextSeed());
				
				d_hat = new EMatrix(d_hat_previous.getAllElements());
			}
		}
		
		// Cluster members are matched to relation rows by equal key values, and the same key
		// labels each point.
		int keyIndex = instances.getKeyIndex();
		XYSeriesCollection globalDatasets = new XYSeriesCollection();
		int idxAnn = 0;
		plot_annotations = new XYTextAnnotation[totalNumInstances];
		plot_clusters = new Ellipse2D[clusterings.length];
		
		// for each cluster find coordinate of all members !
		for (int curclust = 0 ; curclust < clusterings.length; curclust++) {	
			Instances clustInst = clusterings[curclust].getInstances();
			XYSeries series;
			// When a class attribute is set, the series is named after the cluster and its
			// majority class label, so clusters with the same majority class keep distinct keys.
			if (instances.classIndex() > -1){
				
				// The false flag turns off sorting, so points stay in the order they are added.
				series = new XYSeries("cluster "+curclust+": "+instances.attribute(instances.classIndex()).value(
						(int)clusterings[curclust].getMajorityClass()), false);
			}
			else series = new XYSeries("cluster "+curclust, false);

			double centroidX = 0, centroidY = 0;
			for (int inst = 0; inst < clustInst.numInstances(); inst++) {
				for (int i = 0; i < R2instances.length; i++) {
					if (instances.instance(i).value(keyIndex) ==
							clustInst.instance(inst).value(keyIndex)) {
						series.add(R2instances[i][X], R2instances[i][Y]);
						plot_annotations[idxAnn++] = new XYTextAnnotation
						(""+PKformat(instances.instance(i).value(keyIndex)), R2instances[i][X],R2instances[i][Y]);
					}
				}
				// The circle centre comes from the row whose key equals the centroid's key, the
				// last match winning. With no match, or an empty cluster, it stays at (0,0).
				Instance c = clusterings[curclust].getCentroid();
				for (int i = 0; i < R2instances.length; i++) {
					if (instances.instance(i).value(keyIndex) ==
							c.value(keyIndex)) {
						centroidX = R2instances[i][X];
						centroidY = R2instances[i][Y];
					}
				}

			}
			// A circle of radius 0.2 around the centroid's position, e.g. centre (3,4) spans 2.8
			// to 3.2 on each axis.
			Ellipse2D.Double ellipse = new Ellipse2D.Double(centroidX-0.2, centroidY-0.2, 0.4, 0.4);
			plot_clusters[curclust] = ellipse;
			// Series are added in cluster order, which keeps series i aligned with
			// plot_clusters[i] for view's colour lookup.
			globalDatasets.addSeries(series);
		}
		
		dataset = globalDatasets;
	}

	private double distance(double x1_x,double x1_y, double x2_x, double x2_y) {
		// Plane distance times 10, e.g. (0,0) to (0.3,0.4) gives 0.5*10 = 5, setting the scale
		// that d_hat is compared with d on.
		return Math.sqrt(Math.pow(x1_x-x2_x,2)+Math.pow(x1_y-x2_y,2))*ratio_transformation;
	}


	//@ override
	public String toSummaryString() {
		// Reports the state left by the last createDataset run, so it means nothing before the
		// constructor finishes.
		StringBuffer summary=new StringBuffer("\n\nMDS Summary:\n===============================\n");

		summary.append("\n Num Iterations : "+iterations);
		summary.append("\n Last Error     : "+current_error);
		return summary.toString();
	}

	
	//@ override
	public Enumeration listOptions() {return null;}

	//@ override
	public void setOptions(String[] options) throws Exception {}
	
	//@ override
	public String[] getOptions() {return null;}
	
	/**
	 * Builds the clusterer of -clusterer with the distance of -M on the MTARFF of -t (the options
	 * RelClusterEvaluation takes) and shows its instances.
	 */
	public static void main(String args[]) throws Exception
	{
		// The -clusterer value is unquoted and split into a class name and options, then turned
		// into a clusterer instance.
		HashMap hm = RelUtils.nameOptions(RelUtils.removeQuotes(Utils.unbackQuoteChars(Utils.getOption("clusterer", args))));
		AbstractRelClusterer cl = (AbstractRelClusterer) RelUtils.forName(AbstractRelClusterer.class, (String) hm.get("name"), (String[]) hm.get("options"));
		HashMap hm1 = RelUtils.nameOptions(Utils.getOption('M', args));
		System.out.println(RelClusterEvaluation.evaluateClusterer(cl, (RelDistance) RelUtils.forName(RelDistance.class, (String) hm1.get("name"), (String[]) hm1.get("options")), args));
		// The clusterer must already be built by evaluateClusterer, since the MDS constructor
		// reads its clusterings and relation.
		MDS mds = new MDS(cl);
		mds.view();
	}
}
