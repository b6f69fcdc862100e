/*
 * Orders clonotypes by totalRowsAll from largest to smallest: a first argument with fewer rows
 * returns 1 so it sorts later, and ties give 0.
 */
package galvebex;

import java.util.Comparator;

import renlelio.VDJ_Clonotype;

public class ComparatorVDJClonotypeTotalRows implements Comparator<VDJ_Clonotype>
    { 
        @Override
        public int compare(final VDJ_Clonotype o1, final VDJ_Clonotype o2) {
            if(o1.totalRowsAll() <o2.totalRowsAll()){
                return 1;
            }else if(o1.totalRowsAll() >o2.totalRowsAll()){
                return -1;
            }else{
                return 0;
            }
        }
    }
