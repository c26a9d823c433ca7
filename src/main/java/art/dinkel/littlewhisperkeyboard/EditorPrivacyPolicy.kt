/*
 * Decides whether a field must be treated as private. It is private when inputType is 0, when it
 * is a text or number password variant, when the no-personalized-learning IME flag is set, or when
 * privateImeOptions contains incognito, private or nopersonalizedlearning in any letter case.
 */
package art.dinkel.littlewhisperkeyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import java.util.Locale

object EditorPrivacyPolicy {
    fun isPrivate(
        inputType: Int,
        imeOptions: Int,
        privateImeOptions: String? = null,
    ): Boolean {
        val klass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val secureField = (
            klass == InputType.TYPE_CLASS_TEXT &&
                variation in setOf(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                )
            ) ||
            (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        val incognitoHint =
            privateImeOptions.orEmpty().lowercase(Locale.ROOT).let {
                it.contains("incognito") ||
                    it.contains("private") ||
                    it.contains("noPersonalizedLearning".lowercase(Locale.ROOT))
            }
        return inputType == 0 || secureField ||
            imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0 || incognitoHint
    }
}
