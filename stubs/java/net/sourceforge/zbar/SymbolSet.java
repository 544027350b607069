// Stand-in for zbar's Java binding (net.sourceforge.zbar.SymbolSet): the symbols of the last scan.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}
