/*
 * Declares no fields or methods, so it holds no behaviour.
 */
package obraro.drawing.processing;

public class MotionAnalyzer {

}
