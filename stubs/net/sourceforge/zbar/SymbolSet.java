/*
 * Replacement for ZBar (not served by any registry): the codes found in the last scanned image.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {
	private final List<Symbol> mSymbols;

	SymbolSet(List<Symbol> symbols) {
		mSymbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {
		return mSymbols.iterator();
	}

	@Override
	public int size() {
		return mSymbols.size();
	}
}
