package com.ellelia.api.tool;

import org.w3c.dom.Document;

/**
 * XML input as a document.
 */
public interface IDomInput extends IToolInput {
	Document getDOM();
}
