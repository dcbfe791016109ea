package weka.rl.clusterers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.HashMap;

import weka.core.Utils;
import weka.rl.core.RelSchema;
import weka.rl.core.RelUtils;
import weka.rl.core.Relation;
import weka.rl.core.SideInfoManager;
import weka.rl.core.distance.RelDistance;
import weka.rl.metrics.MetricEvaluationSI;

/**
 * Command-line driver that trains a relational clusterer one or more times and reports accuracy
 * and timing, or per-round stats.
 */
public class RelClusterEvaluation	implements Serializable {

	//Number of training rounds
	protected static int numTrainings = 1;
	
	public static String evaluateClusterer(AbstractRelClusterer clusterer,
								RelDistance relDist,
								String[] options) throws Exception {
		
		//Set the clusterer distance
		clusterer.setDistance(relDist);
		
		//Datasets: train, test and a temporary one
		Relation relTrain = null, relTest = null, relTmp = null;
		
		//The readers for getting the train and test dataset
		BufferedReader trainReader = null, testReader = null;
		
		//Get training time
		long trainTimeStart = 0, trainTimeElapsed = 0;
		
		//The evaluation buffer
		StringBuffer out = new StringBuffer();
		
		//Constraints reader
		BufferedReader constraintsReader = null;
		
		//Set the filename to the constraints
		String constrainsFile = null;

		//Set seed to the one provided (instead of using the constructor one)
		String seedString = Utils.getOption('S', options);
		// An empty -S keeps the current common seed.
		if (seedString.length() > 0) {
			RelUtils.setSeed(Integer.parseInt(seedString));
		}
		
		// Set the number of rounds
		int rounds = 0;
		String roundStr = Utils.getOption('C', options);
		if ((roundStr != null) && (roundStr.length() > 0))
			rounds = Integer.parseInt(roundStr);
		// Without -C (or with -C 0 or 1) one round.
		numTrainings = Math.max(1, rounds);
		
		
		try {
			//Import the common parameters
			String filenameTrain = Utils.getOption('t', options);
			String filenameTest = Utils.getOption('T', options);

			//Open the train and test files
			try {
				if (filenameTrain.length() != 0)
					trainReader =  new BufferedReader(new FileReader(filenameTrain));
				if (filenameTest.length() != 0)
					testReader =  new BufferedReader(new FileReader(filenameTest));
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Can't open file " + e.getMessage() + '.');
			}

			//If a test file has been given, use it as test set (NOT USED)
			if (filenameTest.length() != 0) {
				RelSchema relSchema = new RelSchema(testReader);
				relTest = relSchema.getRootRel();
				
			}
			
			//If a train file has been given, use it as train set
			if (filenameTrain.length() != 0) {
				RelSchema relSchema = new RelSchema(trainReader);
				
				//Get the side-information filename (used later to build the clusterer)
				constrainsFile  = relSchema.getRootFileName();

				relTrain = relSchema.getRootRel();

				relDist.setRelSchema(relSchema);
				relSchema.setDist(relTrain, relDist);
				relSchema.setMissingDist(relDist);

				if (relTrain.classIndex() > -1) {
					clusterer.setNumClusters(relTrain.numClasses());
				}
				
			}
			
		
			//If no dataset provided
			if (relTrain == null) {
				throw new Exception("No actual dataset provided to be used as template");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("\nWeka exception (@RelClusterEvaluation): " + e.getMessage());
		}
		
		
		//START: Build the clusterer
		trainTimeStart = System.currentTimeMillis();

		//Build all clusterers at once and keep track of their stats
		ClusteringStats[] trainingStats= new ClusteringStats[numTrainings];
		// The copy is taken after -S, -C, -t and -T were consumed. Restoring it each round gives
		// every build the same remaining options, since parsing blanks out recognised entries.
		String[] optionsDupl = new String[options.length];
		System.arraycopy(options, 0, optionsDupl, 0, options.length);
		
		//Learn all models
		for (int i = 0; i<numTrainings; i++) {
			System.err.println( "---------------------------------------------------------------------------------------");
			System.err.println( "Round: " + (i+1) + ", Seed: " + RelUtils.getCommonSeed() );

			//Reset the options to their initial state
			System.arraycopy(optionsDupl, 0, options, 0, options.length);
			
			//If the buildClusterer uses side-information, then use the constrained version
			if(clusterer instanceof IConstrainedClusterer){
				// A fresh reader each round, because building a SideInfoManager reads through its
				// reader.
				constraintsReader = new BufferedReader(new FileReader(constrainsFile));
				//Import options that are recognised by the clusterer
				((IConstrainedClusterer)clusterer).buildClusterer(relTrain, 
														new SideInfoManager(constraintsReader, relTrain.getRelSchema().getRootRel(), options)
														, options);
			//Otherwise, build the clusterer as usual
			}else{
				// Null options leave the clusterer with its existing configuration.
				clusterer.buildClusterer(relTrain, null);
			}
			
			//Record the stats for the current learned model
			trainingStats[i] = clusterer.getStats();
			
			//Reset the seed for the next learning phase
			RelUtils.nextSeed();
		}

		// Covers all rounds, including side-information loading.
		trainTimeElapsed = System.currentTimeMillis() - trainTimeStart;
		//END: Build the clusterer

		
		//Print the clusterer summary or stats summary, depending if we have one or more clusterers
		if(numTrainings > 1){
			// With several rounds, the stats go straight to standard output and the returned
			// string stays empty.
			System.out.println(ClusteringStats.stat2SimpleString(trainingStats));
		}else{
			
			if (relTrain.classIndex() > -1) {

				//Print clustering accuracy
				out.append("Clustering accuracy:\t\t\t"+ MetricEvaluationSI.indicatorFun(relTrain, clusterer) +"\n");
			}else{
				out.append("Clustering accuracy:\tno class defined\n");
			}
			
			//Print time to build model
			out.append("Time to build model:\t\t\t" + trainTimeElapsed/1000.0 + " seconds");
		}

		// Throws if the last build left any option unrecognised.
		Utils.checkForRemainingOptions(options);
			
		return out.toString();
	}

	
	/**
	 * Expects -clusterer "name options" for a RelKMeans subclass and -M "name options" for the
	 * distance. Both are consumed from argv before evaluation.
	 */
	public static void main(String[] argv) {

		try {
			//Instantiate a clusterer object
			RelKMeans cl = null;
			//Get clusterer configuration string and use it to instantiate the clusterer object
			String clMethod = Utils.getOption("clusterer", argv);
			clMethod = Utils.unbackQuoteChars(clMethod);
			clMethod = RelUtils.removeQuotes(clMethod);
			if (clMethod.length() == 0) {
				throw new Exception("Clusterer not specified (-clusterer options)" );
			}
			HashMap hm = RelUtils.nameOptions(clMethod);
			cl = (RelKMeans) RelUtils.forName( RelKMeans.class, 
					(String) hm.get("name"), (String[]) hm.get("options"));
			
			//Instantiate a relational distance object to be used by the clusterer
			RelDistance relDist = null;
			String distMethod = Utils.getOption('M', argv);
			if(distMethod.length() == 0) {
				throw new Exception("Relational distance not specified (-M options)");
			}
			
			HashMap hm1 = RelUtils.nameOptions(distMethod);
			relDist = (RelDistance)RelUtils.forName( RelDistance.class, (String)hm1.get("name"), (String[]) hm1.get("options"));
				 
			System.out.println(evaluateClusterer(cl, relDist, argv));
			
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}

	}

}
