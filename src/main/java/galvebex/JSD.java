/*
 * Computes the Jensen-Shannon divergence of two equal-length distributions in bits.
 * jensenShannonDivergence builds their element-wise average and averages klDivergence of each
 * input against it. klDivergence sums p·ln(p/q), skips zero terms and divides by ln 2. The debug
 * printing in syso is off by default.
 */
package galvebex;

public class JSD {

    
    //Jensen-Shannon divergence of p1 and p2, measured against their average
    public static double jensenShannonDivergence(double [] p1 , double [] p2){
        // The assert only runs with assertions enabled; otherwise a shorter p2 throws
        // ArrayIndexOutOfBoundsException and extra p2 entries are ignored.
        assert (p1.length==p2.length);
        //Calculate avg of p1 and p2
        double [] average = new double[p1.length];
        for(int i = 0; i < p1.length; i++){
            average[i] += (p1[i]+p2[i])/2;
        }
        for(Double d : average){
            syso("Avg " + d );
        }
        // Example: p1 = {1, 0} and p2 = {0, 1} give an average of {0.5, 0.5}, each KL is ln 2 / ln
        // 2 = 1, so the result is 1.
        double ret = (klDivergence(p1, average) + klDivergence(p2, average)) / 2;
        syso("JSD ret: " + ret);
        return ret;

    }


    
    
    /**
     * Natural log of 2, used to convert the divergence to base 2
     */
    public static final double LOG2 = Math.log(2);
    public static double klDivergence(double [] p1, double [] p2){
        double klDiv = 0;
        for(int i = 0 ; i < p1.length; i++){
            syso("P1: " + p1[i] + " Avg: " + p2[i]);
            // A zero p1 term adds nothing by the 0·log 0 convention, and a zero p2 term is skipped
            // so there is no division by zero.
            if(p1[i] == 0){
                syso("Skip");
                continue;
            }
            if(p2[i] == 0){
                syso("Skip");
                continue;
            }
            double logged = (Math.log(p1[i]/p2[i]));
            syso("Logged: " + logged);
            double interimklDiv = (p1[i] * logged);
            syso("Interim: " + interimklDiv);
            klDiv += interimklDiv;
            syso("New kl: " + klDiv);
        }
        double kl = klDiv /  LOG2;
        syso("LOG2 KL: " + kl);
        return kl;
    }

    private static boolean debug = false;
    private static void syso(String message){
        if(debug){
            System.out.println(message);
        }
    }
}
