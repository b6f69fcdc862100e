/*
 * Checks the Jensen-Shannon divergence in bits for three cases. Equal distributions give 0,
 * distributions with no overlap give 1, and for a worked pair the result must be the same in both
 * argument orders.
 */
import static org.junit.jupiter.api.Assertions.*;

import galvebex.JSD;

import org.junit.jupiter.api.Test;

/** The divergence the Summary step's IRad doughnuts rest on. */
class JSDTest {

    @Test
    void identicalGiveZeroDisjointGiveOneAndOrderDoesNotMatter() {
        assertEquals(0, JSD.jensenShannonDivergence(new double[]{0.2, 0.3, 0.5}, new double[]{0.2, 0.3, 0.5}), 1e-12);
        // m = (0.25, 0.25, 0.125, 0.375); each side puts all its weight where m is half of it, so
        // each KL term is 1 bit and so is their mean.
        assertEquals(1, JSD.jensenShannonDivergence(new double[]{0.5, 0.5, 0, 0}, new double[]{0, 0, 0.25, 0.75}), 1e-12);
        // (1/2, 1/2) against (1, 0): (KL(p||m) + KL(q||m)) / 2 in bits, with m = (3/4, 1/4)
        double expected = (0.5 * Math.log(0.5 / 0.75) / Math.log(2) + 0.5 + Math.log(1 / 0.75) / Math.log(2)) / 2;
        assertEquals(expected, JSD.jensenShannonDivergence(new double[]{0.5, 0.5}, new double[]{1, 0}), 1e-12);
        assertEquals(expected, JSD.jensenShannonDivergence(new double[]{1, 0}, new double[]{0.5, 0.5}), 1e-12);
    }
}
