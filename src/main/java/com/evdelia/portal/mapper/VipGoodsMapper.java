package com.evdelia.portal.mapper;

import com.evdelia.portal.controller.view.request.VipGoodsRequest;
import com.evdelia.portal.entity.VipGoodsData;
import com.evdelia.portal.entity.VipOrderData;
import com.evdelia.portal.entity.VipUserData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface VipGoodsMapper {

    void insert(VipGoodsData vipGoodsData);

    VipGoodsData selectByName(@Param("name") String name, @Param("id") String id);

    void update(VipGoodsData vipGoodsData);

    void delete(String id);

    VipGoodsData selectById(String id);

    List<VipGoodsData> selectPage(VipGoodsRequest request);

    /**
     * A renewal keeps the old row beside the new one, so the newest row of the user and goods pair
     * (the latest end date) is returned.
     */
    VipUserData selectByUserId(@Param("userId") String userId, @Param("vipGoodsId") String vipGoodsId);

    void insertVipUser(VipUserData vipUser);

    void deleteVipUser(String id);

    void insertVipOrderData(VipOrderData param);

    VipOrderData selectByOutTradeNo(String outTradeNo);

    void updateVipOrderData(VipOrderData vipOrderData);
}
