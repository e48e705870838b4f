package com.ellaza.elecnorprp.utils.helpers;

/**
 * Created and left unused by QuestionListAdapter when it shows a question's input text.
 */
public class AuxiliaryHelper {
}
