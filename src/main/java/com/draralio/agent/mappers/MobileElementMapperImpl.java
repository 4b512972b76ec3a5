/*
 * Converts a recorded MobileElement tree into a MobileElementDTO tree of the same shape. The two
 * map overloads recurse into each other: the element version copies scalar fields and calls the
 * list version on the children, and the list version calls the element version for each child.
 * Null elements and null lists map to null. Null scalar fields are skipped, so the DTO keeps
 * whatever its constructor gave those properties.
 */
package com.draralio.agent.mappers;

import com.draralio.agent.dto.MobileElementDTO;
import com.draralio.testengine.nlpsnippets.mobile.recorder.MobileElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MobileElementMapperImpl implements MobileElementMapper {

    /**
     * Each scalar property is copied one to one, and only when it is non-null; nothing is renamed
     * or converted between the two types.
     */
    public MobileElementDTO map(MobileElement mobileElement) {
        if (mobileElement == null) {
            return null;
        } else {
            MobileElementDTO mobileElementDTO = new MobileElementDTO();
            if (mobileElement.getId() != null) {
                mobileElementDTO.setId(mobileElement.getId());
            }
            if (mobileElement.getUuid() != null) {
                mobileElementDTO.setUuid(mobileElement.getUuid());
            }
            if (mobileElement.getName() != null) {
                mobileElementDTO.setName(mobileElement.getName());
            }
            if (mobileElement.getValue() != null) {
                mobileElementDTO.setValue(mobileElement.getValue());
            }
            if (mobileElement.getType() != null) {
                mobileElementDTO.setType(mobileElement.getType());
            }
            if (mobileElement.getXpath() != null) {
                mobileElementDTO.setXpath(mobileElement.getXpath());
            }
            if (mobileElement.getEnabled() != null) {
                mobileElementDTO.setEnabled(mobileElement.getEnabled());
            }
            if (mobileElement.getVisible() != null) {
                mobileElementDTO.setVisible(mobileElement.getVisible());
            }
            if (mobileElement.getIndex() != null) {
                mobileElementDTO.setIndex(mobileElement.getIndex());
            }
            if (mobileElement.getX1() != null) {
                mobileElementDTO.setX1(mobileElement.getX1());
            }
            if (mobileElement.getY1() != null) {
                mobileElementDTO.setY1(mobileElement.getY1());
            }
            if (mobileElement.getX2() != null) {
                mobileElementDTO.setX2(mobileElement.getX2());
            }
            if (mobileElement.getY2() != null) {
                mobileElementDTO.setY2(mobileElement.getY2());
            }
            if (mobileElement.getContentDesc() != null) {
                mobileElementDTO.setContentDesc(mobileElement.getContentDesc());
            }
            if (mobileElement.getResourceId() != null) {
                mobileElementDTO.setResourceId(mobileElement.getResourceId());
            }
            if (mobileElement.getPassword() != null) {
                mobileElementDTO.setPassword(mobileElement.getPassword());
            }
            if (mobileElement.getClickable() != null) {
                mobileElementDTO.setClickable(mobileElement.getClickable());
            }
            if (mobileElement.getChecked() != null) {
                mobileElementDTO.setChecked(mobileElement.getChecked());
            }
            if (mobileElement.getLongClickable() != null) {
                mobileElementDTO.setLongClickable(mobileElement.getLongClickable());
            }
            if (mobileElement.getSelected() != null) {
                mobileElementDTO.setSelected(mobileElement.getSelected());
            }
            if (mobileElement.getScrollable() != null) {
                mobileElementDTO.setScrollable(mobileElement.getScrollable());
            }
            if (mobileElement.getCheckable() != null) {
                mobileElementDTO.setCheckable(mobileElement.getCheckable());
            }
            if (mobileElement.getFocusable() != null) {
                mobileElementDTO.setFocusable(mobileElement.getFocusable());
            }
            if (mobileElement.getText() != null) {
                mobileElementDTO.setText(mobileElement.getText());
            }
            if (mobileElement.getPackageName() != null) {
                mobileElementDTO.setPackageName(mobileElement.getPackageName());
            }
            if (mobileElement.getLabel() != null) {
                mobileElementDTO.setLabel(mobileElement.getLabel());
            }
            if (mobileElement.getValid() != null) {
                mobileElementDTO.setValid(mobileElement.getValid());
            }
            if (mobileElement.getDepth() != null) {
                mobileElementDTO.setDepth(mobileElement.getDepth());
            }
            if (mobileElement.getAccessibilityId() != null) {
                mobileElementDTO.setAccessibilityId(mobileElement.getAccessibilityId());
            }
            // Recursion depth equals tree depth, so the child links must contain no cycle for this
            // call to end. Example: a root has children A and B, and B has child C. map(root) maps
            // the two-child list, which maps A and B, and mapping B maps the one-element list
            // holding C. A null child list sets nothing, while an empty one sets an empty DTO
            // list.
            List<MobileElementDTO> list = this.map(mobileElement.getChildElements());
            if (list != null) {
                mobileElementDTO.setChildElements(list);
            }
            if (mobileElement.getWebViewName() != null) {
                mobileElementDTO.setWebViewName(mobileElement.getWebViewName());
            }
            // The attribute map is copied into a new HashMap, so the DTO's map can be changed
            // without touching the element's map. The values themselves are shared, and any
            // iteration order of the source map is not kept.
            Map<String, Object> map = mobileElement.getAttributes();
            if (map != null) {
                mobileElementDTO.setAttributes(new HashMap<String, Object>(map));
            }
            if (mobileElement.getIosClassChain() != null) {
                mobileElementDTO.setIosClassChain(mobileElement.getIosClassChain());
            }
            return mobileElementDTO;
        }
    }

    /**
     * Keeps input order and size; a null entry in the input becomes a null entry in the result,
     * because the element overload returns null for it.
     */
    public List<MobileElementDTO> map(List<MobileElement> mobileElements) {
        if (mobileElements == null) {
            return null;
        }
        List<MobileElementDTO> mobileElementDTOList = new ArrayList<MobileElementDTO>(mobileElements.size());
        Iterator<MobileElement> iterator = mobileElements.iterator();

        while(iterator.hasNext()) {
            MobileElement mobileElement = iterator.next();
            mobileElementDTOList.add(this.map(mobileElement));
        }
        return mobileElementDTOList;
    }
}
