/*
 * Adds scaling, autorotation and metadata stripping to the fluent process builder; each returns T
 * so steps chain before invoke. Integer quality defaults to ImageScaleQuality.DEFAULT's value.
 */
package welmevia.shared.imageman2

import welmevia.shared.util.Dimensions

abstract class ImageScaleProcess<T: ImageScaleProcess<T>>(imageManipulator: ImageManipulator, override val source: ImageFileLocal) : ImageManipulationProcess<T>(imageManipulator, source) {
    abstract fun stripMetadata(): T
    abstract fun autorotate(): T
    abstract fun scaleToPercentage(percentage: Int, quality: ImageScaleQuality): T
    abstract fun scaleToPercentage(percentage: Int, quality: Int): T
    abstract fun scale(dims: Dimensions, quality: ImageScaleQuality): T
    abstract fun scale(dims: Dimensions, quality: Int = ImageScaleQuality.DEFAULT.value): T
}
