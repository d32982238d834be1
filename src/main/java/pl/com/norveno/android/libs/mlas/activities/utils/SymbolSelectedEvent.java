/*
 * An immutable pick from the symbol picker that can travel as a Serializable extra. getType tells
 * which fields hold the choice.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import java.io.Serializable;

import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * A symbol picked in the symbol picker: a built-in mark, or a glyph of a font.
 */
public class SymbolSelectedEvent implements Serializable {

	public enum SymbolType {
		MARK, FONT_GLYPH
	}

	private final SymbolType type;
	private final PointSymbolizer.Marks mark;
	private final String fontId;
	private final int fontGlyphId;

	public SymbolSelectedEvent(PointSymbolizer.Marks mark) {
		this.type = SymbolType.MARK;
		this.mark = mark;
		this.fontId = null;
		// A mark has no font: fontId is null and the glyph id is -1.
		this.fontGlyphId = -1;
	}

	public SymbolSelectedEvent(String fontId, int fontGlyphId) {
		this.type = SymbolType.FONT_GLYPH;
		// A glyph always carries the FONT mark, so getMark is never null for it.
		this.mark = PointSymbolizer.Marks.FONT;
		this.fontId = fontId;
		this.fontGlyphId = fontGlyphId;
	}

	public SymbolType getType() {
		return type;
	}

	public PointSymbolizer.Marks getMark() {
		return mark;
	}

	public String getFontId() {
		return fontId;
	}

	public int getFontGlyphId() {
		return fontGlyphId;
	}
}
