/*
 * Replaces the section view of the styled kit's view tree with a box view. After the normal
 * top-to-bottom layout, that view shifts every child down by half of the unused height; every
 * other element still gets the styled kit's own view.
 */
package privira.rmi.loader.splash;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Styled editor kit that lays the text out centred vertically in its pane.
 */
public class VerticalCenteredEditorKit extends StyledEditorKit {

    private static final long serialVersionUID = 1L;

    @Override
    public ViewFactory getViewFactory() {
        final ViewFactory styledFactory = super.getViewFactory();
        return new ViewFactory() {
            public View create(Element elem) {
                // Only the section element, the top of a styled document's view tree, gets the
                // centred view; paragraphs and runs below it are built as usual.
                if (AbstractDocument.SectionElementName.equals(elem.getName())) {
                    return new CenteredBoxView(elem, View.Y_AXIS);
                }
                return styledFactory.create(elem);
            }
        };
    }

    private static class CenteredBoxView extends BoxView {

        CenteredBoxView(Element elem, int axis) {
            super(elem, axis);
        }

        @Override
        protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
            super.layoutMajorAxis(targetSpan, axis, offsets, spans);
            int textHeight = 0;
            for (int span : spans) {
                textHeight += span;
            }
            // For example, a 100-pixel target with two 20-pixel paragraphs leaves 60 spare, so
            // each offset moves down 30. When the text is taller than the pane, the shift is
            // clamped to 0 and the text stays top-aligned.
            int shift = Math.max(0, (targetSpan - textHeight) / 2);
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] += shift;
            }
        }
    }
}
