<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Test book: ${modelName}</title>
<style>
body { font-family: sans-serif; margin: 2em; }
table { border-collapse: collapse; }
th, td { border: 1px solid #999; padding: .2em .6em; text-align: left; }
</style>
</head>
<body>
<h1>Test book: ${modelName}</h1>
<p>Model: ${modelPath}<br>Created: ${timestamp}<br>Tests: ${scenarios?size}</p>
<table>
<tr><th>Test</th><th>Steps</th><#if labels?has_content><th>Labels</th></#if><#list orderedKeys as key><th>${key?join("/")}</th></#list></tr>
<#list scenarios as s>
<tr><td><a href="test-${s?counter}.html">${s.title}</a></td><td>${s.body?size}</td><#if labels?has_content><td>${s.topLevelTagValues?join(", ")}</td></#if><#list orderedKeys as key><td>${s.getTagValues(key)?join(", ")}</td></#list></tr>
</#list>
</table>
</body>
</html>
