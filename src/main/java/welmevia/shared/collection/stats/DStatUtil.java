/*
 * Joins the toString of each stat into one string, one per line with a trailing newline, skipping
 * null entries.
 */
package welmevia.shared.collection.stats;

public class DStatUtil {




            public static String toString(Iterable<? extends DStat<?, ?>> data) {
                        StringBuilder builder=new StringBuilder();
                        for(DStat stat:data){
                                    // Null entries are skipped because sets such as the
                                    // enum-indexed one leave slots empty for keys that have never
                                    // been used.
                                    if(stat==null){
                                                continue;
                                    }
                                    builder.append(stat.toString()).append("\n");
                        }
                        return builder.toString();
            }



}
