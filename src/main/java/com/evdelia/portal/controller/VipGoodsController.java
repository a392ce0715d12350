/*
 * Exposes add, update, delete and paged query of VIP goods. Each endpoint delegates to the goods
 * service and wraps its result in a success response. One request type carries the fields for add
 * and update and also serves as the paging filter.
 */
package com.evdelia.portal.controller;

import com.evdelia.portal.controller.view.RestResponse;
import com.evdelia.portal.controller.view.pageable.PageQuery;
import com.evdelia.portal.controller.view.request.VipGoodsRequest;
import com.evdelia.portal.entity.VipGoodsData;
import com.evdelia.portal.service.VipGoodsService;
import com.github.pagehelper.PageInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "VIP商品接口管理")
@RestController
@RequestMapping("/vip")
public class VipGoodsController {

    private static final Logger log = LoggerFactory.getLogger(VipGoodsController.class);

    @Autowired
    private VipGoodsService vipGoodsService;

    /**
     * 添加VIP商品
     */
    @ApiOperation(value = "添加VIP商品")
    @PostMapping("/add")
    public RestResponse<VipGoodsData> add(@RequestBody VipGoodsRequest request) {
        VipGoodsData data = vipGoodsService.add(request);
        return RestResponse.ok(data);
    }

    /**
     * 修改VIP商品
     */
    @ApiOperation(value = "修改VIP商品")
    @PostMapping("/update")
    public RestResponse<VipGoodsData> update(@RequestBody VipGoodsRequest request) {
        // Update accepts the same request type as add; no validation happens at this layer.
        VipGoodsData data = vipGoodsService.update(request);
        return RestResponse.ok(data);
    }

    /**
     * 删除商品
     */
    @ApiOperation(value = "删除商品")
    @GetMapping("/delete")
    public RestResponse<VipGoodsData> delete(@RequestParam(name = "id", required = true) String id) {
        // The id is required, so Spring rejects a request without it before the service is called;
        // the record the service returns is passed back to the client.
        VipGoodsData data = vipGoodsService.delete(id);
        return RestResponse.ok(data);
    }

    /**
     * 分页查询
     */
    @ApiOperation(value = "商品分页")
    @PostMapping("/page")
    public RestResponse<PageInfo<VipGoodsData>> page(@RequestBody PageQuery<VipGoodsRequest> pageQuery) {
        // The page query wraps a goods request used as the filter; the page number, size and
        // totals come back inside the PageInfo.
        PageInfo<VipGoodsData> pageInfo = vipGoodsService.page(pageQuery);
        return RestResponse.ok(pageInfo);
    }

}
